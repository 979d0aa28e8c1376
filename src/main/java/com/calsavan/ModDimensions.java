/*
 * Keys naming two dimensions in the mod namespace; a key only identifies a level, and the world is
 * looked up through it.
 */
package com.calsavan;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class ModDimensions {
        private ModDimensions() {
        }

        /**
         * The path reflection_realm must match the dimension's data entry for the key to resolve.
         */
        public static final ResourceKey<Level> REFLECTION_REALM =
                ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.fromNamespaceAndPath("calsavan", "reflection_realm"));
        public static final ResourceKey<Level> THE_MEMORY =
                ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.fromNamespaceAndPath("calsavan", "the_memory"));
}
