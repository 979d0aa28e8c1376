/*
 * Renders the pale man as a tall, narrow, near-black figure with its own model and texture, and
 * registers both the renderer and the model layer on the client mod bus. render rotates to the
 * body yaw and aims the head at the current target. It adds a brief positional jitter when the
 * local player is within 10 blocks, then scales, poses and draws the model in one opaque pass. The
 * parent render is not called, so nothing else is drawn.
 */
package com.calsavan.client;

import com.calsavan.ModEntityTypes;
import com.calsavan.horror.PaleManEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class PaleManRenderer extends LivingEntityRenderer<PaleManEntity, PaleManModel> {

    private static final ResourceLocation PALE_MAN_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("calsavan", "textures/entity/pale_man.png");

    public PaleManRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PaleManModel(ctx.bakeLayer(PaleManModel.LAYER_LOCATION)), 0f);
    }

    @Override
    public void render(PaleManEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();

        float ageInTicks = entity.tickCount + partialTick;
        float limbSwing = entity.walkAnimation.position(partialTick);
        float limbSwingAmt = Mth.clamp(entity.walkAnimation.speed(partialTick), 0f, 1f);

        // Compute head yaw from target direction if there is a target
        float headYaw = 0f;
        if (entity.getTarget() != null) {
            double dx = entity.getTarget().getX() - entity.getX();
            double dz = entity.getTarget().getZ() - entity.getZ();
            double angle = Math.atan2(dz, dx) * (180.0 / Math.PI);
            // atan2 gives the angle measured from +X toward +Z, and subtracting 90 turns it into
            // Minecraft yaw, where 0 faces +Z. A target straight along +Z gives 90 - 90 = 0, minus
            // the body yaw. With no target the head stays aligned with the body.
            headYaw = (float) angle - 90.0f - entity.yBodyRot;
        }
        // Wrap yaw to -180..180
        float netHeadYaw = Mth.wrapDegrees(headYaw);
        float headPitch = entity.getViewXRot(partialTick);

        // Facing direction — rotate to the body yaw.
        // 180 - yBodyRot handles the correct flip without any extra offset needed.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - entity.yBodyRot));

        // Periodic glitch twitch: within 10 blocks of the player, a brief jitter
        // during 3 of every 47 ticks.
        Minecraft mc = Minecraft.getInstance();
        // distanceToSqr under 100 means within 10 blocks, and the modulo limits the jitter to
        // ticks 0 to 2 of each 47-tick cycle.
        if (mc.player != null && entity.distanceToSqr(mc.player) < 100.0
                && (int)ageInTicks % 47 < 3) {
            float wave = Mth.sin(ageInTicks * 17.3f) * 0.14f;
            float wave2 = Mth.sin(ageInTicks * 23.7f) * 0.10f;
            // This is applied after the yaw rotation, so the shake follows the body's facing: up
            // to 0.14 sideways and 0.10 vertically, changing every frame.
            poseStack.translate(wave, wave2, 0.0f);
        }

        poseStack.pushPose();

        poseStack.scale(-1.0f, -1.0f, 1.0f);
        // Tall narrow proportions: Y=1.0, X=0.78, Z=1.04
        poseStack.scale(0.78f, 1.0f, 1.04f);
        // The lift follows the entity's hitbox height rather than a fixed constant, so the model's
        // placement tracks the box size after the Y flip.
        poseStack.translate(0.0f, -(entity.getBbHeight() - 0.0625f), 0.0f);

        PaleManModel model = getModel();
        model.prepareMobModel(entity, limbSwing, limbSwingAmt, partialTick);
        model.setupAnim(entity, limbSwing, limbSwingAmt, ageInTicks, netHeadYaw, headPitch);

        // entitySolid draws opaque, and a tint of 0x3A per channel multiplies the texture down to
        // about 23% brightness (58/255).
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.entitySolid(getTextureLocation(entity)));
        // Deep cold shadow tint, nearly black
        int color = 0xFF3A3A3A;

        model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, color);

        poseStack.popPose();
        // The two pops match the two pushes, so the flip, scale and jitter do not leak into later
        // renders.
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(PaleManEntity entity) {
        return PALE_MAN_TEXTURE;
    }

    @Override
    protected boolean shouldShowName(PaleManEntity entity) {
        return false;
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.PALE_MAN.get(), PaleManRenderer::new);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // This registration lets the constructor's bakeLayer call find the pale man's layer.
        event.registerLayerDefinition(PaleManModel.LAYER_LOCATION, PaleManModel::createBodyLayer);
    }
}
