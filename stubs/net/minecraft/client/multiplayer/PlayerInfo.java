// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

import java.util.UUID;

// One entry of the client's player list
public class PlayerInfo {
    private final UUID id;

    public PlayerInfo(UUID id) {
        this.id = id;
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(id);
    }
}
