// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

// A render type names how vertices are drawn and which texture they sample
public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return new RenderType("entity_solid", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return new RenderType("eyes", texture);
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
