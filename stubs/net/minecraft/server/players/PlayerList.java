// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /** Host side: a player joins (the start does this before firing the login event). */
    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** A dead player comes back (the stand-in keeps the same player object); fires PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer player) {
        player.respawn();
        return player;
    }

    /** Host side: a player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
