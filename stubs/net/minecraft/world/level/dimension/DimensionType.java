// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/** The fixed traits of a dimension (from data/<ns>/dimension_type/<path>.json for data-driven ones). */
public record DimensionType(boolean hasSkyLight, OptionalLong fixedTime, int minY, int height) {
    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }
}
