// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

/** The player profile on a head item. */
public record ResolvableProfile(GameProfile gameProfile) {
}
