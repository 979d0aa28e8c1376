// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Host side: whether the ray stops at this block. */
    public boolean stopsAt(BlockState state) {
        boolean solid = switch (block) {
            case COLLIDER -> state.blocksMotion() && !state.getBlock().properties().liquid;
            case OUTLINE -> !state.isAir() && !state.getBlock().properties().liquid;
        };
        if (solid) return true;
        return switch (fluid) {
            case NONE -> false;
            // ANY stops only at source fluids here, like SOURCE_ONLY, whereas vanilla ANY matches
            // any non-empty fluid, flowing ones included.
            case SOURCE_ONLY, ANY -> state.getFluidState().isSource();
        };
    }

    public enum Block {
        COLLIDER,
        OUTLINE
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY
    }
}
