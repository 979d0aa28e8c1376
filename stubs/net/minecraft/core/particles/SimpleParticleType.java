// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** A particle type without options: it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(ResourceLocation id) {
        super(id);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
