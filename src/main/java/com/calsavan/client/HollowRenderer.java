package com.calsavan.client;

import com.calsavan.ModEntityTypes;
import com.calsavan.horror.HollowEntity;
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
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * HollowRenderer — client-side renderer for the Hollow entity.
 *
 * VISUAL CONCEPT:
 *   The Hollow is a dark, slightly translucent silhouette that always turns
 *   to face the local player. Its opacity breathes slowly and occasionally
 *   drops sharply for a single tick, and its width rarely wobbles.
 */
@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class HollowRenderer extends LivingEntityRenderer<HollowEntity, HollowModel> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("calsavan", "textures/entity/hollow.png");

    public HollowRenderer(EntityRendererProvider.Context ctx) {
        // Shadow radius 0 means no shadow is drawn.
        super(ctx, new HollowModel(ctx.bakeLayer(HollowModel.LAYER_LOCATION)), 0f);
    }

    /**
     * Draws the Hollow facing the local player, with a translucent,
     * near-black tint whose alpha comes from computeAlpha().
     */
    @Override
    public void render(HollowEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {

        float yaw = playerFacingYaw(entity);

        // Force every yaw field to face the player for this frame, then
        // restore them afterwards.
        float origYRot      = entity.getYRot();
        // These fields belong to the entity, so they are saved here and put back after drawing.
        // The override lasts one frame only.
        float origYRotO     = entity.yRotO;
        float origBodyRot   = entity.yBodyRot;
        float origBodyRotO  = entity.yBodyRotO;
        float origHeadRot   = entity.yHeadRot;
        float origHeadRotO  = entity.yHeadRotO;

        entity.setYRot(yaw);
        entity.yRotO     = yaw;
        entity.yBodyRot  = yaw;
        entity.yBodyRotO = yaw;
        entity.yHeadRot  = yaw;
        entity.yHeadRotO = yaw;

        // Two pushes here, matched by the two pops after rendering.
        poseStack.pushPose();
        // Lift the model slightly.
        poseStack.translate(0.0, 0.05, 0.0);
        // Turn the body to face the player.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
        // Slightly tall and thin. Width gets a rare hash-driven wobble.
        float baseScaleY  = 1.05f;
        float baseScaleXZ = 0.95f;
        float wobbleX = 1.0f, wobbleZ = 1.0f;
        // Bits 4..11 below 4 happen on 4/256 ≈ 1.6% of ticks. The low 8 bits pick the amplitude.
        int hashX = entity.tickCount * 73856093 ^ (entity.getId() * 19349663);
        // Subtle, rare lateral wobble — but never touches height.
        if ((hashX >> 4 & 0xFF) < 4) {
            float amp = 0.85f + ((hashX & 0xFF) / 255.0f) * 0.30f; // 0.85–1.15 only
            wobbleX = amp;
            wobbleZ = amp;
        }
        // Combined width runs 0.95 × 0.85 ≈ 0.81 to 0.95 × 1.15 ≈ 1.09. Height is always 1.05.
        poseStack.scale(baseScaleXZ * wobbleX, baseScaleY, baseScaleXZ * wobbleZ);

        // ── MODEL SPACE ───────────────────────────────────────────────────
        // Flip into model space, as vanilla living-entity renderers do.
        poseStack.pushPose();
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        // 1.501 ≈ 24/16 puts model y 24 at the entity's position after the flip.
        poseStack.translate(0.0F, -1.501F, 0.0F);

        // Idle animation only: no limb swing.
        float ageInTicks  = entity.tickCount + partialTick;
        ((HollowModel) getModel()).prepareMobModel(entity, 0f, 0f, partialTick);
        ((HollowModel) getModel()).setupAnim(entity,
                0f, 0f, ageInTicks, 0f, 0f);

        float alpha = computeAlpha(entity, partialTick);
        int r = 5, g = 5, b = 5;
        // Clamped alpha 0.15..0.92 gives a byte from 38 to 234.
        int alphaInt = (int)(alpha * 255) & 0xFF;
        // Near-black tint carrying the flickering alpha
        int tint = r << 16 | g << 8 | b | (alphaInt << 24);
        // A translucent render type is needed for the tint's alpha to blend.
        VertexConsumer vertexConsumer = bufferSource.getBuffer(
                RenderType.entityTranslucent(TEXTURE));
        ((HollowModel) getModel()).renderToBuffer(poseStack, vertexConsumer, 0,
                OverlayTexture.NO_OVERLAY, tint);

        // Model pop #2
        poseStack.popPose();
        // Transform pop — undo the lift and scale
        poseStack.popPose();

        // Restored only after both pops, using the values saved before the override.
        entity.setYRot(origYRot);
        entity.yRotO     = origYRotO;
        entity.yBodyRot  = origBodyRot;
        entity.yBodyRotO = origBodyRotO;
        entity.yHeadRot  = origHeadRot;
        entity.yHeadRotO = origHeadRotO;
    }

    /**
     * Per-frame alpha. Superimposed layers keep the silhouette subtly alive
     * without ever becoming obnoxious.
     *
     * Range 0.15–0.92.
     *
     *   1. Base alpha (0.88).
     *   2. Slow breathing (±0.03) — sinusoid at ~8 s period.
     *   3. Fast shimmer (±0.02).
     *   4. Sharp fade (-0.35 for one tick, ~2 % chance per tick).
     */
    private float computeAlpha(HollowEntity entity, float partialTick) {
        float t = entity.tickCount + partialTick; // float ticks for smooth sin

        // Without the dip, alpha ranges 0.83..0.93, clamped to 0.92. With the dip it ranges
        // 0.48..0.58, so the 0.15 floor is never reached. The fast shimmer's period is 2π/0.51 ≈
        // 12 ticks.
        float base = 0.88f;

        // 2. Slow breathing
        float slow = Mth.sin(t * 0.04f) * 0.03f; // ~8 s period

        // 3. Fast shimmer
        float fast = Mth.sin(t * 0.51f) * 0.02f;

        // 4. Sharp fade — uses the integer tickCount so the dip lasts a whole tick.
        float glitch = 0f;
        // Same hash as the width wobble but reads bits 12..19. 5/256 ≈ 1.95% of ticks dip.
        int gh = entity.tickCount * 73856093 ^ (entity.getId() * 19349663);
        if ((gh >> 12 & 0xFF) < 5) { // ~2.0% per tick
            glitch = -0.35f;
        }

        float a = base + slow + fast + glitch;
        return Mth.clamp(a, 0.15f, 0.92f);
    }

    /**
     * Rotates the body to face the local player instead of using the
     * entity's own body yaw.
     */
    @Override
    protected void setupRotations(HollowEntity entity, PoseStack poseStack,
                                  float bobAmount, float yBodyRot,
                                  float partialTick, float scale) {
        float yaw = playerFacingYaw(entity);
        // Rotate to face the player, using the same convention as vanilla body yaw.
        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180.0f - yaw));
    }

    /**
     * Yaw (in Minecraft's convention) from the Hollow toward the local player;
     * falls back to the body yaw when there is no player.
     */
    private float playerFacingYaw(HollowEntity entity) {
        Player cp = Minecraft.getInstance().player;
        // No local player means the entity's own body yaw is used.
        if (cp == null) return entity.yBodyRot;
        double dx = cp.getX() - entity.getX();
        double dz = cp.getZ() - entity.getZ();
        // Converts the math angle to Minecraft yaw, where 0 faces +Z. A player straight at +Z
        // gives 90 - 90 = 0; at +X it gives -90.
        return (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(HollowEntity entity) {
        return TEXTURE;
    }

    @Override
    protected boolean shouldShowName(HollowEntity entity) {
        return false; // The Hollow has no name — wrong to have one
    }

    // ── Registration ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer's constructor bakes LAYER_LOCATION, so the layer registration below must
        // also be present.
        event.registerEntityRenderer(ModEntityTypes.HOLLOW.get(), HollowRenderer::new);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(HollowModel.LAYER_LOCATION, HollowModel::createBodyLayer);
    }
}
