// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public abstract class ParticleType<T extends ParticleOptions> {
    private final ResourceLocation id;

    protected ParticleType(ResourceLocation id) {
        this.id = id;
    }

    /** Host-internal: the registry id of this particle type. */
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
