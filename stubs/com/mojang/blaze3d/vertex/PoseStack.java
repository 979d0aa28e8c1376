// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

// A stack of 4x4 affine matrices (row-major); each operation multiplies the top on the right
public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    public void pushPose() {
        stack.push(stack.peek().clone());
    }

    public void popPose() {
        if (stack.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        stack.pop();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        multiply(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    public void scale(float x, float y, float z) {
        multiply(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
    }

    public void mulPose(Axis.Rotation rotation) {
        multiply(rotation.matrix());
    }

    // Host: the rotation of a model part, about Z, then Y, then X (radians)
    public void rotateZYX(float z, float y, float x) {
        if (z != 0.0F) {
            multiply(new Axis.Rotation(0, 0, 1, z).matrix());
        }
        if (y != 0.0F) {
            multiply(new Axis.Rotation(0, 1, 0, y).matrix());
        }
        if (x != 0.0F) {
            multiply(new Axis.Rotation(1, 0, 0, x).matrix());
        }
    }

    // Host: a point of the current pose's space in the stack's base space
    public float[] transform(float x, float y, float z) {
        float[] m = stack.peek();
        return new float[] {
            m[0] * x + m[1] * y + m[2] * z + m[3],
            m[4] * x + m[5] * y + m[6] * z + m[7],
            m[8] * x + m[9] * y + m[10] * z + m[11]};
    }

    private void multiply(float[] b) {
        float[] a = stack.peek();
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[i * 4 + k] * b[k * 4 + j];
                }
                r[i * 4 + j] = sum;
            }
        }
        System.arraycopy(r, 0, a, 0, 16);
    }
}
