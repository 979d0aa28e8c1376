// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.UUID;

// Without a skin server every player wears one of the game's default skins, picked by the player's UUID
public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), NAMES.length * 2);
        boolean slim = index < NAMES.length;
        String path = "textures/entity/player/" + (slim ? "slim/" : "wide/") + NAMES[index % NAMES.length] + ".png";
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(path), slim);
    }
}
