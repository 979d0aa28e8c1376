// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Sends payloads between the integrated server and the one client in this process: the payload is
 * encoded with its codec, decoded, and handled by the handler registered for that direction.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player != null && !client.player.getUUID().equals(player.getUUID())) {
            // No client connected for that player: nothing receives it.
            NetworkRegistry.checkRegistered(payload, true);
            return;
        }
        NetworkRegistry.deliver(payload, true, () -> Minecraft.getInstance().player);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        for (ServerPlayer player : MinecraftServer.getRunning().getPlayerList().getPlayers()) {
            sendToPlayer(player, payload);
        }
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = MinecraftServer.getRunning();
        ServerPlayer sender = null;
        if (client != null && client.player != null && server != null) {
            for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
                if (candidate.getUUID().equals(client.player.getUUID())) {
                    sender = candidate;
                }
            }
        }
        if (sender == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: not connected");
        }
        ServerPlayer from = sender;
        NetworkRegistry.deliver(payload, false, () -> from);
    }
}
