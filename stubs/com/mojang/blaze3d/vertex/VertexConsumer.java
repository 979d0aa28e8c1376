// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                   float normalX, float normalY, float normalZ);
}
