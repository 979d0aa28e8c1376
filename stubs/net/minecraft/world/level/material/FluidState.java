// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private static final FluidState EMPTY = new FluidState(null);

    /** Fluid tag id this fluid belongs to ("minecraft:lava"), null when there is no fluid. */
    private final String fluidTag;

    private FluidState(String fluidTag) {
        this.fluidTag = fluidTag;
    }

    /** Host side: the fluid in a block; a liquid block holds a still source of its own fluid. */
    public static FluidState of(BlockState state) {
        if (!state.getBlock().properties().liquid) return EMPTY;
        return new FluidState(state.getBlock().builtInRegistryHolder().key().location().toString());
    }

    public boolean isSource() {
        return fluidTag != null;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluidTag != null && fluidTag.equals(tag.location().toString());
    }
}
