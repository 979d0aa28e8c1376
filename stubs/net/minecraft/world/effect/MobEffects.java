// Stand-in for Minecraft 1.21.1 MobEffects: only what the calsavan mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffects {
    public static final MobEffect MOVEMENT_SPEED = plain("speed", true);
    public static final MobEffect MOVEMENT_SLOWDOWN = plain("slowness", false);
    public static final MobEffect DIG_SLOWDOWN = plain("mining_fatigue", false);
    public static final MobEffect DAMAGE_BOOST = plain("strength", true);
    public static final MobEffect JUMP = plain("jump_boost", true);
    public static final MobEffect CONFUSION = plain("nausea", false);
    // Heals 1 health every 50 ticks, halved per amplifier level.
    public static final MobEffect REGENERATION = new MobEffect(id("regeneration"), true) {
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
    public static final MobEffect DAMAGE_RESISTANCE = plain("resistance", true);
    public static final MobEffect FIRE_RESISTANCE = plain("fire_resistance", true);
    public static final MobEffect NIGHT_VISION = plain("night_vision", true);
    public static final MobEffect WEAKNESS = plain("weakness", false);
    // Hurts 1 every 40 ticks, halved per amplifier level.
    public static final MobEffect WITHER = new MobEffect(id("wither"), false) {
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
    public static final MobEffect BLINDNESS = plain("blindness", false);
    public static final MobEffect SATURATION = plain("saturation", true);
    public static final MobEffect GLOWING = plain("glowing", false);
    public static final MobEffect LEVITATION = plain("levitation", false);
    public static final MobEffect LUCK = plain("luck", true);
    public static final MobEffect SLOW_FALLING = plain("slow_falling", true);
    public static final MobEffect HERO_OF_THE_VILLAGE = plain("hero_of_the_village", true);
    public static final MobEffect DARKNESS = plain("darkness", false);

    private static ResourceLocation id(String name) {
        return ResourceLocation.withDefaultNamespace(name);
    }

    private static MobEffect plain(String name, boolean beneficial) {
        return new MobEffect(id(name), beneficial);
    }
}
