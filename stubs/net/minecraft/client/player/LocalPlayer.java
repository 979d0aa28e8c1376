// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

// The client's own player: a copy of its server player, refreshed each client tick
public class LocalPlayer extends Player {
    public final Input input = new Input();
    private final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection, ServerPlayer serverPlayer) {
        super(serverPlayer.level(), serverPlayer.blockPosition(), serverPlayer.getYRot(), serverPlayer.getGameProfile());
        this.connection = connection;
        syncFromServer();
    }

    // Host: what the server tells the client about its player: place, look, health, food, held slot
    public void syncFromServer() {
        ServerPlayer server = connection.serverPlayer();
        if (server == null) {
            return;
        }
        if (level() != server.level()) {
            setLevel(server.level());
        }
        moveTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot());
        setHealth(server.getHealth());
        getFoodData().setFoodLevel(server.getFoodData().getFoodLevel());
        getInventory().selected = server.getInventory().selected;
    }

    // The effects the client knows are the ones the server player has
    @Override
    public boolean hasEffect(MobEffect effect) {
        ServerPlayer server = connection.serverPlayer();
        return server != null ? server.hasEffect(effect) : super.hasEffect(effect);
    }
}
