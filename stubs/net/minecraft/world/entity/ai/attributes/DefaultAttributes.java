// Stand-in for Minecraft 1.21.1 DefaultAttributes: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

// The attribute suppliers of the living entity types: the vanilla ones, then what
// EntityAttributeCreationEvent puts. LivingEntity reads its supplier on construction.
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        put(EntityType.PLAYER, LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).build());
        put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        // Each type gets only health, speed and attack here; Minecraft also gives many of these
        // types armour and a longer follow range (35 blocks for zombies), which this table leaves
        // at the 16 from createMobAttributes.
        put(EntityType.ZOMBIE, monster(20.0, 0.23, 3.0));
        put(EntityType.HUSK, monster(20.0, 0.23, 3.0));
        put(EntityType.SKELETON, monster(20.0, 0.25, 2.0));
        put(EntityType.PILLAGER, monster(24.0, 0.35, 5.0));
        put(EntityType.WITCH, monster(26.0, 0.25, 2.0));
        put(EntityType.ENDERMAN, monster(40.0, 0.3, 7.0));
        put(EntityType.PIGLIN, monster(16.0, 0.35, 5.0));
        put(EntityType.HOGLIN, monster(40.0, 0.3, 6.0));
        put(EntityType.WITHER, monster(300.0, 0.6, 2.0));
        put(EntityType.ENDER_DRAGON, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).build());
        put(EntityType.VILLAGER, mob(20.0, 0.5));
        put(EntityType.PIG, mob(10.0, 0.25));
        put(EntityType.SHEEP, mob(8.0, 0.23));
        put(EntityType.COW, mob(10.0, 0.2));
        put(EntityType.CHICKEN, mob(4.0, 0.25));
        put(EntityType.HORSE, mob(22.0, 0.225));
    }

    private static AttributeSupplier mob(double health, double speed) {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed).build();
    }

    private static AttributeSupplier monster(double health, double speed, double attack) {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, attack).build();
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) {
            throw new IllegalStateException("No attributes registered for entity type " + type);
        }
        return supplier;
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
