// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /**
     * Exact here; Minecraft's sin and cos use a lookup table, so results differ slightly.
     */
    public static float sin(float a) {
        return (float) Math.sin(a);
    }

    public static float cos(float a) {
        return (float) Math.cos(a);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** The angle between two angles in degrees, taking the short way round. */
    public static float rotLerp(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }

    /** Degrees wrapped into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
