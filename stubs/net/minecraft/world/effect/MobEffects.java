// Stand-in for Minecraft 1.21.1 MobEffects: only what the calsavan mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffects {
    /**
     * Minecraft declares these as Holder<MobEffect>; here they are MobEffect values, and plain
     * ones are built from an id alone, without the colour, category or attribute modifiers
     * Minecraft gives them.
     */
    public static final MobEffect MOVEMENT_SPEED = plain("speed");
    public static final MobEffect MOVEMENT_SLOWDOWN = plain("slowness");
    public static final MobEffect DIG_SLOWDOWN = plain("mining_fatigue");
    public static final MobEffect DAMAGE_BOOST = plain("strength");
    public static final MobEffect JUMP = plain("jump_boost");
    public static final MobEffect CONFUSION = plain("nausea");
    // Heals 1 health every 50 ticks, halved per amplifier level.
    public static final MobEffect REGENERATION = new MobEffect(id("regeneration")) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 50 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0f);
            return true;
        }
    };
    // Each level takes 20% off incoming damage (LivingEntity.hurt reads it).
    public static final MobEffect DAMAGE_RESISTANCE = plain("resistance");
    public static final MobEffect FIRE_RESISTANCE = plain("fire_resistance");
    public static final MobEffect NIGHT_VISION = plain("night_vision");
    public static final MobEffect WEAKNESS = plain("weakness");
    // Hurts 1 every 40 ticks, halved per amplifier level.
    public static final MobEffect WITHER = new MobEffect(id("wither")) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 40 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            entity.hurt(entity.damageSources().wither(), 1.0f);
            return true;
        }
    };
    public static final MobEffect BLINDNESS = plain("blindness");
    public static final MobEffect SATURATION = plain("saturation");
    public static final MobEffect GLOWING = plain("glowing");
    public static final MobEffect LEVITATION = plain("levitation");
    public static final MobEffect LUCK = plain("luck");
    public static final MobEffect SLOW_FALLING = plain("slow_falling");
    public static final MobEffect HERO_OF_THE_VILLAGE = plain("hero_of_the_village");
    public static final MobEffect DARKNESS = plain("darkness");

    private static ResourceLocation id(String name) {
        return ResourceLocation.withDefaultNamespace(name);
    }

    private static MobEffect plain(String name) {
        return new MobEffect(id(name));
    }
}
