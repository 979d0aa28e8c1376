// Stand-in for Minecraft 1.21.1 MeleeAttackGoal: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

// Walks to the mob's target and hits it (doHurtTarget) when in reach, at most once a second.
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Starts whenever a live target is set, unlike Minecraft, which checks at most once every
        // 20 ticks and needs a path to the target or the target in reach.
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && !isUntouchable(target);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || isUntouchable(target)) return false;
        return followingTargetEvenIfNotSeen || !mob.getNavigation().isDone();
    }

    private static boolean isUntouchable(LivingEntity target) {
        return target instanceof Player player && (player.isSpectator() || player.isCreative());
    }

    @Override
    public void start() {
        LivingEntity target = mob.getTarget();
        if (target != null) mob.getNavigation().moveTo(target, speedModifier);
        ticksUntilNextPathRecalculation = 0;
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        LivingEntity target = mob.getTarget();
        if (target != null && isUntouchable(target)) mob.setTarget(null);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        ticksUntilNextPathRecalculation = Math.max(ticksUntilNextPathRecalculation - 1, 0);
        if ((followingTargetEvenIfNotSeen || mob.hasLineOfSight(target)) && ticksUntilNextPathRecalculation <= 0) {
            ticksUntilNextPathRecalculation = 4 + mob.getRandom().nextInt(7);
            mob.getNavigation().moveTo(target, speedModifier);
        }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        checkAndPerformAttack(target);
    }

    protected void checkAndPerformAttack(LivingEntity target) {
        // There is no arm swing here, unlike Minecraft, which swings the main hand before the hit.
        if (ticksUntilNextAttack <= 0 && mob.isWithinMeleeAttackRange(target) && mob.hasLineOfSight(target)) {
            ticksUntilNextAttack = 20;
            mob.doHurtTarget(target);
        }
    }
}
