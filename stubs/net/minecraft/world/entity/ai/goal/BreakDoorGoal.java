// Stand-in for Minecraft 1.21.1 BreakDoorGoal: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;

// A mob walking into a closed door (navigation in progress, blocked) breaks it after 240 ticks,
// when the level's difficulty passes the predicate.
public class BreakDoorGoal extends Goal {
    private static final int DOOR_BREAK_TIME = 240;

    private final Mob mob;
    private final Predicate<Difficulty> validDifficulties;
    private BlockPos doorPos;
    private int breakTime;

    public BreakDoorGoal(Mob mob, Predicate<Difficulty> validDifficulties) {
        this.mob = mob;
        this.validDifficulties = validDifficulties;
    }

    @Override
    public boolean canUse() {
        // There is no mobGriefing game rule check here, unlike Minecraft, which needs that rule on
        // before a door is broken.
        if (!mob.horizontalCollision || mob.getNavigation().isDone()) return false;
        if (!validDifficulties.test(mob.level().getDifficulty())) return false;
        doorPos = findDoorAhead();
        return doorPos != null;
    }

    private BlockPos findDoorAhead() {
        double yaw = Math.toRadians(mob.getYRot());
        int dx = (int) Math.round(-Math.sin(yaw));
        int dz = (int) Math.round(Math.cos(yaw));
        BlockPos feet = mob.blockPosition();
        for (int dy = 0; dy <= 1; dy++) {
            BlockPos pos = feet.offset(dx, dy, dz);
            if (isDoor(mob.level().getBlockState(pos))) return pos;
        }
        return null;
    }

    /**
     * Counts any non-air block whose id ends in _door, open or closed, iron included, unlike
     * Minecraft, which only breaks closed wooden doors on the mob's path.
     */
    private static boolean isDoor(BlockState state) {
        if (state.isAir()) return false;
        String path = state.getBlock().builtInRegistryHolder().key().location().getPath();
        return path.endsWith("_door");
    }

    @Override
    public void start() {
        breakTime = 0;
    }

    @Override
    public boolean canContinueToUse() {
        return doorPos != null && breakTime <= DOOR_BREAK_TIME && isDoor(mob.level().getBlockState(doorPos))
                && doorPos.distToLowCornerSqr(mob.getX(), mob.getY(), mob.getZ()) < 4.0
                && validDifficulties.test(mob.level().getDifficulty());
    }

    @Override
    public void tick() {
        breakTime++;
        if (breakTime == DOOR_BREAK_TIME) {
            mob.level().destroyBlock(doorPos, false);
            BlockState below = mob.level().getBlockState(doorPos.below());
            if (isDoor(below)) mob.level().destroyBlock(doorPos.below(), false);
            BlockState above = mob.level().getBlockState(doorPos.above());
            if (isDoor(above)) mob.level().destroyBlock(doorPos.above(), false);
        }
    }

    @Override
    public void stop() {
        doorPos = null;
    }
}
