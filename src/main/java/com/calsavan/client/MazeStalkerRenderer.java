package com.calsavan.client;

import com.calsavan.ModEntityTypes;
import com.calsavan.horror.MazeStalkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Custom renderer for the Maze Stalker — a player-shaped entity that
 * always faces the local player. Uses a modified player model with a
 * stretched body, long thin arms and hidden legs, plus a gentle sway.
 */
@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class MazeStalkerRenderer
        extends LivingEntityRenderer<MazeStalkerEntity, StalkerPlayerModel> {

    private static final ResourceLocation STALKER_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("calsavan",
                    "textures/entity/maze_stalker.png");

    public MazeStalkerRenderer(EntityRendererProvider.Context ctx) {
        // Shadow radius 0, so no shadow is drawn under the floating entity.
        super(ctx, new StalkerPlayerModel(
                ctx.bakeLayer(StalkerPlayerModel.LAYER_LOCATION), false), 0.0f);

        // Apply forced distortions to the model parts
        distortModel((StalkerPlayerModel) this.getModel());

        // Mouth layer always active
        addLayer(new StalkerMouthLayer(this));
    }

    /**
     * Adjust model part scales for eerie proportions.
     * Body stretched vertically, arms elongated, legs hidden, head slightly larger.
     */
    private void distortModel(StalkerPlayerModel model) {
        float hs = 1.1f; // 10% larger head

        // Head: slightly larger for uncanny effect
        ModelPart head = model.head;
        head.xScale = hs;
        head.yScale = hs;
        head.zScale = hs;

        // Hat (second layer)
        ModelPart hat = model.hat;
        hat.xScale = hs;
        hat.yScale = hs;
        hat.zScale = hs;

        // Body: stretched tall and narrower
        ModelPart body = model.body;
        body.xScale = 0.85f;
        body.yScale = 1.5f;
        body.zScale = 0.7f;
        // Keep the body origin/rotation unchanged — no Y offset, no rotation

        // Arms: long and thin
        ModelPart leftArm = model.leftArm;
        leftArm.xScale  = 0.6f;
        leftArm.yScale  = 1.8f;
        leftArm.zScale  = 0.6f;
        // Shifts the shoulder pivot 2 model units on Y to go with the longer arms. The right arm
        // is slightly longer (1.9 vs 1.8).
        leftArm.y += 2.0f;

        ModelPart rightArm = model.rightArm;
        rightArm.xScale = 0.6f;
        rightArm.yScale = 1.9f;
        rightArm.zScale = 0.6f;
        rightArm.y += 2.0f;

        // Legs: completely invisible — entity floats
        model.leftLeg.xScale  = 0.0f;
        // Zero scale on every axis makes the legs draw nothing, but keeps the parts in place for
        // animation code.
        model.leftLeg.yScale  = 0.0f;
        model.leftLeg.zScale  = 0.0f;

        model.rightLeg.xScale = 0.0f;
        model.rightLeg.yScale = 0.0f;
        model.rightLeg.zScale = 0.0f;
    }

    /**
     * Compute the yaw angle so the entity's front (+Z) axis points
     * toward the local player.  This single angle is used both for
     * model facing (setupRotations) and for the entity transform (render).
     */
    private float playerFacingYaw(MazeStalkerEntity entity) {
        Player cp = Minecraft.getInstance().player;
        // With no local player, falls back to the entity's own body yaw.
        if (cp == null) return entity.yBodyRot;
        double dx = cp.getX() - entity.getX();
        double dz = cp.getZ() - entity.getZ();
        // atan2 measures from +X, while yaw 0 faces +Z. Example: player straight along +Z (dx 0,
        // dz 1) gives 90 − 90 = 0.
        return (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
    }

    // ── Entity-level transform — fixed facing + scale + gentle sway ──
    @Override
    public void render(MazeStalkerEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int packedLight) {
        // The rotation fields are saved here and restored after drawing, so the forced facing only
        // affects this frame's render.
        float yaw = playerFacingYaw(entity);
        float origYRot        = entity.getYRot();
        float origYRotO       = entity.yRotO;
        float origBodyRot     = entity.yBodyRot;
        float origBodyRotO    = entity.yBodyRotO;
        float origHeadRot     = entity.yHeadRot;
        float origHeadRotO    = entity.yHeadRotO;

        // Both current and previous (O) values get the same yaw, so partial-tick interpolation
        // cannot blend back toward the real angles.
        entity.setYRot(yaw);
        entity.yRotO      = yaw;
        entity.yBodyRot   = yaw;
        entity.yBodyRotO  = yaw;
        entity.yHeadRot   = yaw;
        entity.yHeadRotO  = yaw;

        // Adding partialTick keeps the sway smooth between ticks.
        float t = entity.tickCount + partialTick;
        poseStack.pushPose();

        // Lift the model
        poseStack.translate(0.0, 0.7, 0.0);
        // Scale the already-inflated model by 1.2×
        poseStack.scale(1.2f, 1.2f, 1.2f);

        // Horizontal sway: X/Z offset ±0.015 blocks at period ~126 ticks
        float sway = Mth.sin(t * 0.050f) * 0.015f;
        // Period 2π / 0.05 ≈ 126 ticks. The Z offset is half the X offset.
        poseStack.translate(sway, 0.0, sway * 0.5);

        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);

        // Must pair with the pushPose above so the lift, scale and sway do not leak into later
        // renders.
        poseStack.popPose();

        entity.setYRot(origYRot);
        entity.yRotO     = origYRotO;
        entity.yBodyRot  = origBodyRot;
        entity.yBodyRotO = origBodyRotO;
        entity.yHeadRot  = origHeadRot;
        entity.yHeadRotO = origHeadRotO;
    }

    // ── Model-level facing ──
    @Override
    protected void setupRotations(MazeStalkerEntity entity, PoseStack poseStack,
                                   float bobAmount, float yBodyRot, float partialTick, float scale) {
        float yaw = playerFacingYaw(entity);
        // Recomputed here instead of trusting the yBodyRot argument, so the model faces the player
        // no matter what angle is passed in.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
    }

    @Override
    public ResourceLocation getTextureLocation(MazeStalkerEntity entity) {
        return STALKER_TEXTURE;
    }

    @Override
    protected boolean shouldShowName(MazeStalkerEntity entity) {
        return false; // Never show name tag
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                (EntityType) ModEntityTypes.MAZE_STALKER.get(),
                MazeStalkerRenderer::new);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The constructor bakes this layer, so it must be registered for the renderer to build.
        event.registerLayerDefinition(StalkerPlayerModel.LAYER_LOCATION,
                StalkerPlayerModel::createBodyLayer);
    }
}
