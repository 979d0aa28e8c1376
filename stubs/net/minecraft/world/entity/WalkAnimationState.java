// Stand-in for Minecraft 1.21.1 WalkAnimationState: only what the calsavan mod calls.
package net.minecraft.world.entity;

// The limb swing of a walking entity: how far it has walked (position) and how fast (speed).
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }

}
