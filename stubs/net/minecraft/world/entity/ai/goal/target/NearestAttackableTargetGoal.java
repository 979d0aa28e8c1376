// Stand-in for Minecraft 1.21.1 NearestAttackableTargetGoal: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

// Now and then (1 in 10 ticks) looks for the nearest living entity of the class within the mob's
// follow range (and, if it must see it, in its line of sight) and makes it the mob's target.
public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private static final int RANDOM_INTERVAL = 10;

    protected final Mob mob;
    protected final Class<T> targetType;
    private final boolean mustSee;
    private LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    private double followDistance() {
        return mob.getAttribute(Attributes.FOLLOW_RANGE) == null ? 16.0 : mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    private boolean isValid(LivingEntity candidate) {
        if (candidate == mob || !candidate.isAlive()) return false;
        // Only creative and spectator players are skipped, unlike Minecraft, which also skips
        // allies and shortens the range for invisible or sneaking players.
        if (candidate instanceof Player player && (player.isSpectator() || player.isCreative())) return false;
        if (mob.distanceToSqr(candidate) > followDistance() * followDistance()) return false;
        return !mustSee || mob.hasLineOfSight(candidate);
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(RANDOM_INTERVAL) != 0) return false;
        double range = followDistance();
        AABB area = mob.getBoundingBox().inflate(range, 4.0, range);
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (T candidate : mob.level().getEntitiesOfClass(targetType, area, this::isValid)) {
            double d = mob.distanceToSqr(candidate);
            if (d < best) {
                best = d;
                nearest = candidate;
            }
        }
        target = nearest;
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        if (current == null) current = target;
        // There is no line-of-sight check while running, unlike Minecraft, which drops a must-see
        // target that stays unseen for a while.
        return current != null && current.isAlive() && !(current instanceof Player p && (p.isSpectator() || p.isCreative()))
                && mob.distanceToSqr(current) <= followDistance() * followDistance();
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        target = null;
    }
}
