/*
 * Draws the stalker's head and hat a second time with a separate mouth texture in a translucent
 * render type. It reuses the parent renderer's model, so the parts keep whatever pose the main
 * model already set this frame, and the mouth follows the head.
 */
package com.calsavan.client;

import com.calsavan.horror.MazeStalkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A translucent mouth rendered as a separate layer on top of the stalker
 * entity.  Only two player-model parts are drawn: the head and the hat.
 */
public class StalkerMouthLayer extends RenderLayer<MazeStalkerEntity, StalkerPlayerModel> {

    private static final ResourceLocation MOUTH_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("calsavan", "textures/entity/stalker_mouth.png");

    public StalkerMouthLayer(RenderLayerParent<MazeStalkerEntity, StalkerPlayerModel> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, MazeStalkerEntity entity,
                       float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // A separate translucent buffer is needed so transparent texels show the body underneath.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityTranslucent(MOUTH_TEXTURE));
        StalkerPlayerModel model = getParentModel();
        // Uses the entity's light level and no hurt overlay, so the mouth is lit like the body but
        // never flashes.
        model.head.render(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY);
        model.hat.render(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY);
    }

}
