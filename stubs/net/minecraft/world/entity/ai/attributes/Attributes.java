// Stand-in for Minecraft 1.21.1 Attributes: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Attribute MAX_HEALTH = register("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute FOLLOW_RANGE = register("generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute MOVEMENT_SPEED = register("generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute ATTACK_DAMAGE = register("generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute JUMP_STRENGTH = register("generic.jump_strength", 0.42, 0.0, 32.0);

    /**
     * Only creates the attribute, while Minecraft also registers it and keeps a registry holder.
     */
    private static Attribute register(String name, double defaultValue, double min, double max) {
        return new Attribute(ResourceLocation.withDefaultNamespace(name), defaultValue, min, max);
    }
}
