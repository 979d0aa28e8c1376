// Stand-in for Minecraft 1.21.1 LookControl: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

// Turns a mob's head (and pitch) toward a wanted point, each tick, by at most the given angles.
public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed = 10.0F;
    protected float xMaxRotAngle = 40.0F;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, 10.0F, 40.0F);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    public void tick() {
        // With no recent look target, this returns and leaves the head where it is, unlike
        // Minecraft, which turns the head back toward the body and keeps it within the body's
        // head-turn limit.
        if (lookAtCooldown <= 0) return;
        lookAtCooldown--;
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getEyeY();
        double dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
            float wantedYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.yHeadRot = rotateTowards(mob.yHeadRot, wantedYaw, yMaxRotSpeed);
        }
        float wantedPitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        mob.setXRot(rotateTowards(mob.getXRot(), wantedPitch, xMaxRotAngle));
    }

    protected static float rotateTowards(float from, float to, float maxDelta) {
        float delta = to - from;
        delta = (delta % 360.0F + 540.0F) % 360.0F - 180.0F;
        delta = Math.max(-maxDelta, Math.min(maxDelta, delta));
        return from + delta;
    }
}
