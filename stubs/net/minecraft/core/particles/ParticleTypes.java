// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** The vanilla particle types the mod names, with their minecraft: ids. */
public final class ParticleTypes {
    public static final SimpleParticleType ASH = register("ash");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke");
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = register("campfire_signal_smoke");
    public static final SimpleParticleType DRIPPING_LAVA = register("dripping_lava");
    public static final SimpleParticleType DRIPPING_OBSIDIAN_TEAR = register("dripping_obsidian_tear");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType FLASH = register("flash");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType LAVA = register("lava");
    public static final SimpleParticleType PORTAL = register("portal");
    public static final SimpleParticleType REVERSE_PORTAL = register("reverse_portal");
    public static final SimpleParticleType SCULK_CHARGE_POP = register("sculk_charge_pop");
    public static final SimpleParticleType SCULK_SOUL = register("sculk_soul");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType SONIC_BOOM = register("sonic_boom");
    public static final SimpleParticleType SOUL = register("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame");
    public static final SimpleParticleType SQUID_INK = register("squid_ink");
    public static final SimpleParticleType TOTEM_OF_UNDYING = register("totem_of_undying");
    public static final SimpleParticleType WHITE_ASH = register("white_ash");

    private ParticleTypes() {}

    /**
     * Only builds the type with its id; the game's registers each type in the particle-type
     * registry and sets an override-limiter flag.
     */
    private static SimpleParticleType register(String name) {
        return new SimpleParticleType(ResourceLocation.withDefaultNamespace(name));
    }
}
