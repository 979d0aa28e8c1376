// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The client's side of the connection to the integrated server
public class ClientPacketListener {
    private final UUID playerId;
    private final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();

    public ClientPacketListener(UUID playerId) {
        this.playerId = playerId;
    }

    // Host: this client's player on the server
    public ServerPlayer serverPlayer() {
        return MinecraftServer.getRunning().getPlayerList().getPlayer(playerId);
    }

    // The server runs the command line (without its slash) as this client's player
    public void sendCommand(String command) {
        Commands.runAsPlayer(serverPlayer(), command);
    }

    // The server receives the chat line from this client's player
    public void sendChat(String message) {
        serverPlayer().chat(message);
    }

    // The entry of a player who is on the server, else null
    public PlayerInfo getPlayerInfo(UUID id) {
        if (MinecraftServer.getRunning().getPlayerList().getPlayer(id) == null) {
            playerInfo.remove(id);
            return null;
        }
        return playerInfo.computeIfAbsent(id, PlayerInfo::new);
    }
}
