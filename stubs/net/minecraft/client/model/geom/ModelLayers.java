// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER =
            new ModelLayerLocation(ResourceLocation.withDefaultNamespace("player"), "main");
}
