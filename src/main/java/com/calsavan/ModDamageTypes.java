package com.calsavan;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

/**
 * Data-driven damage type keys for the Calsavan mod.
 *
 * Each type is a ResourceKey into the DAMAGE_TYPE registry, not a plain String.
 */
public final class ModDamageTypes {

    private ModDamageTypes() {}

    /** Horror damage type. */
    public static final ResourceKey<DamageType> HORROR =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("calsavan", "horror"));

    /** Shadow damage type. */
    public static final ResourceKey<DamageType> SHADOW =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("calsavan", "shadow"));

    /** Convenience: build a {@link DamageSource} from a registered damage type key. */
    public static DamageSource source(Level level,
                                      ResourceKey<DamageType> key) {
        // Throws if the key is absent from the world's damage type registry. That happens when the
        // matching data file is missing.
        Holder<DamageType> holder = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(key);
        // A source with no attacker or position, carrying only the type.
        return new DamageSource(holder);
    }
}
