// Stand-in for Minecraft 1.21.1 PathNavigation: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

// Walks the mob straight toward the target point (no path finding): each tick it moves
// speedModifier x MOVEMENT_SPEED blocks along the ground, facing where it goes. It is done on
// arrival, on stop(), or when the mob has made no progress for 100 ticks.
public abstract class PathNavigation {
    private static final int STUCK_TICKS = 100;

    protected final Mob mob;
    protected double speedModifier;
    private Vec3 target;
    private int stuckTicks;
    private double lastDistance = Double.MAX_VALUE;

    protected PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        this.stuckTicks = 0;
        this.lastDistance = Double.MAX_VALUE;
        return true;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speedModifier);
    }

    public void stop() {
        target = null;
    }

    public boolean isDone() {
        return target == null;
    }

    // Kept for the mod; a straight walk visits no nodes.
    public void setMaxVisitedNodesMultiplier(float multiplier) {
    }

    protected boolean canStepUp() {
        return false;
    }

    public void tick() {
        if (target == null) return;
        double dx = target.x - mob.getX();
        double dz = target.z - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double arrive = Math.max(0.5, mob.getBbWidth() / 2.0 + 0.25);
        if (distance <= arrive) {
            stop();
            return;
        }
        if (distance < lastDistance - 0.01) {
            stuckTicks = 0;
            lastDistance = distance;
        } else if (++stuckTicks > STUCK_TICKS) {
            stop();
            return;
        }
        double step = Math.min(distance - arrive * 0.5, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (step <= 0) return;
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        mob.walk(new Vec3(dx / distance * step, 0.0, dz / distance * step), canStepUp());
    }
}
