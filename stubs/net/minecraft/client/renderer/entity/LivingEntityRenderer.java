// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    /**
     * shadowRadius is ignored here; Minecraft keeps it as the renderer's shadow size.
     */
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    protected final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    // Model space: turned to the body's yaw, flipped upside down and lifted by the model's 24/16 height
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        float ageInTicks = entity.tickCount + partialTick;
        float netHeadYaw = entity.yHeadRot - entity.yBodyRot;
        float headPitch = entity.getXRot();
        setupRotations(entity, poseStack, ageInTicks, entity.yBodyRot, partialTick, 1.0F);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.prepareMobModel(entity, 0.0F, 0.0F, partialTick);
        // Limb swing and its amount are fixed at 0, so the limbs never swing, unlike Minecraft,
        // which reads them from the entity's walk animation.
        model.setupAnim(entity, 0.0F, 0.0F, ageInTicks, netHeadYaw, headPitch);
        model.renderToBuffer(poseStack, bufferSource.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity))),
                packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, bufferSource, packedLight, entity, 0.0F, 0.0F, partialTick, ageInTicks,
                    netHeadYaw, headPitch);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    protected void setupRotations(T entity, PoseStack poseStack, float bobAmount, float yBodyRot, float partialTick,
                                  float scale) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }
}
