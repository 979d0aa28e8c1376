// Stand-in for Minecraft 1.21.1 MobEffect: only what the calsavan mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final ResourceLocation id;

    public MobEffect(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    // Whether applyEffectTick runs this tick (ticks left, amplifier).
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    // Returns false when the effect should end early.
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
