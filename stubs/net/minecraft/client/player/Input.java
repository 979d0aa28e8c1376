// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.player;

// The movement keys held this tick and the impulses made from them
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;

    // Host: impulses from the held keys, as the keyboard input does each tick
    public void tick() {
        forwardImpulse = up == down ? 0.0F : (up ? 1.0F : -1.0F);
        leftImpulse = left == right ? 0.0F : (left ? 1.0F : -1.0F);
    }
}
