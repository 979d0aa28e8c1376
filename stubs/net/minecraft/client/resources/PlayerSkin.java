// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, boolean slim) {
}
