// Stand-in for Minecraft 1.21.1 (com.mojang.math): only what the calsavan mod calls.
package com.mojang.math;

/** A rotation axis; rotationDegrees gives the rotation that a pose stack multiplies in. */
@FunctionalInterface
public interface Axis {
    Axis YP = radians -> new Rotation(0.0F, 1.0F, 0.0F, radians);

    Rotation rotation(float radians);

    default Rotation rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }

    /** Rotation by angle (radians) about the unit axis (x, y, z). */
    record Rotation(float x, float y, float z, float angle) {
        /** The rotation as a row-major 4x4 matrix. */
        public float[] matrix() {
            float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1.0F - c;
            return new float[] {
                t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
                0, 0, 0, 1
            };
        }
    }
}
