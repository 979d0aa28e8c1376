// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }

    public CubeDeformation extend(float more) {
        return new CubeDeformation(grow + more);
    }
}
