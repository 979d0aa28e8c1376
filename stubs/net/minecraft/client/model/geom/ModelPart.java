// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Unlike the game's ModelPart, whose cubes carry texture coordinates and whose face normals are
 * turned by the pose, this stub's cubes send every vertex with texture coordinates 0, 0 and with
 * fixed axis normals that rotation never changes; it also lacks the game's initial pose, reset and
 * copy methods.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        render(poseStack, consumer, light, overlay, 0xFFFFFFFF);
    }

    // Walks the tree in model units (1/16 block), sends each cube's faces to the consumer
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (Cube cube : cubes) {
            cube.emit(poseStack, consumer, light, overlay, color);
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, consumer, light, overlay, color);
        }
        poseStack.popPose();
    }

    /** Moves the pose into this part's own space: its offset, rotation and scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        poseStack.rotateZYX(zRot, yRot, xRot);
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public static final class Cube {
        private static final int[][] FACES = {
            {0, 2, 6, 4}, {1, 5, 7, 3}, {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}};
        private static final float[][] NORMALS = {
            {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        void emit(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
            float[][] corners = new float[8][];
            for (int i = 0; i < 8; i++) {
                float cx = ((i & 4) != 0 ? maxX : minX) / 16.0F;
                float cy = ((i & 2) != 0 ? maxY : minY) / 16.0F;
                float cz = ((i & 1) != 0 ? maxZ : minZ) / 16.0F;
                corners[i] = poseStack.transform(cx, cy, cz);
            }
            for (int f = 0; f < 6; f++) {
                for (int corner : FACES[f]) {
                    float[] p = corners[corner];
                    consumer.addVertex(p[0], p[1], p[2], color, 0.0F, 0.0F, overlay, light,
                            NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
                }
            }
        }
    }
}
