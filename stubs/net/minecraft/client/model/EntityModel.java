// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's EntityModel, this stub has no attackTime, riding or young fields.
 */
public abstract class EntityModel<T extends Entity> {
    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float netHeadYaw, float headPitch);

    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
    }

    public abstract void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                                        int color);
}
