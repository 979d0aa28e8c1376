package com.calsavan.client;

import com.calsavan.ModEntityTypes;
import com.calsavan.horror.WitnessEntity;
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
public class WitnessRenderer extends LivingEntityRenderer<WitnessEntity, WitnessModel> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "calsavan", "textures/entity/witness.png");

    private static final ResourceLocation EYE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "calsavan", "textures/entity/witness_eyes.png");

    public WitnessRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new WitnessModel(ctx.bakeLayer(WitnessModel.LAYER_LOCATION)), 0f);
    }

    @Override
    public void render(WitnessEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Lock all rotations to face the player for this frame;
        // the original values are restored after rendering
        float yaw = playerFacingYaw(entity);

        // Save original client-side rotation values
        float origYRot = entity.getYRot();
        float origYRotO = entity.yRotO;
        float origBodyRot = entity.yBodyRot;
        float origBodyRotO = entity.yBodyRotO;
        float origHeadRot = entity.yHeadRot;
        float origHeadRotO = entity.yHeadRotO;

        // Lock body to face player
        entity.setYRot(yaw);
        entity.yRotO = yaw;
        entity.yBodyRot = yaw;
        entity.yBodyRotO = yaw;
        entity.yHeadRot = yaw;
        entity.yHeadRotO = yaw;

        // Animation time from the entity's tick count plus partial tick
        float ageInTicks = entity.tickCount + partialTick;

        poseStack.pushPose();

        // Slightly raised, with a slow vertical bob
        float bob = Mth.sin(ageInTicks * 0.05f) * 0.03f;
        poseStack.translate(0, 0.02 + bob, 0);

        // Slight scale up for presence
        poseStack.scale(1.1f, 1.4f, 1.1f);

        // Rotate the model towards the player
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - yaw));

        // Flip the model upright and offset it to ground level
        poseStack.pushPose();
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        poseStack.translate(0.0f, -1.501f, 0.0f);
        getModel().prepareMobModel(entity, 0f, 0f, partialTick);
        getModel().setupAnim(entity, 0f, 0f, ageInTicks, 0f, 0f);

        // ─── ALPHA: blend entity opacity ───
        float alpha = computeAlpha(entity, partialTick);
        int alphaInt = (int) (alpha * 255) & 0xFF;
        // ARGB: alpha in high byte, then dark grey RGB
        int bodyColor = (alphaInt << 24) | 0x808080;

        // Render body with alpha compositing
        VertexConsumer bodyVerts = bufferSource.getBuffer(RenderType.entityTranslucent(TEXTURE));
        getModel().renderToBuffer(poseStack, bodyVerts, 0, OverlayTexture.NO_OVERLAY, bodyColor);

        // Render eyes at full brightness
        VertexConsumer eyeVerts = bufferSource.getBuffer(RenderType.eyes(EYE_TEXTURE));
        getModel().renderToBuffer(poseStack, eyeVerts, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();

        poseStack.popPose();

        // Restore original rotation values
        entity.setYRot(origYRot);
        entity.yRotO = origYRotO;
        entity.yBodyRot = origBodyRot;
        entity.yBodyRotO = origBodyRotO;
        entity.yHeadRot = origHeadRot;
        entity.yHeadRotO = origHeadRotO;
    }

    /** Yaw angle that makes the entity's model face the local player. */
    private float playerFacingYaw(WitnessEntity entity) {
        var player = Minecraft.getInstance().player;
        if (player == null) return entity.yBodyRot;
        double dx = player.getX() - entity.getX();
        double dz = player.getZ() - entity.getZ();
        return (float)(Math.atan2(dz, dx) * (180.0f / Math.PI)) - 90f;
    }

    // ═══ ALPHA CALCULATION ═══
    // Multi-layer compounding: base (observation) + gentle sine + fast flicker + hash-based blink

    private float computeAlpha(WitnessEntity entity, float partialTick) {
        float time = entity.tickCount + partialTick;

        // Layer 1: base alpha — higher when watched
        float base = entity.isWatched() ? 0.95f : 0.82f;

        // Layer 2: gradual breathing oscillation (wide slow sway)
        float slow = Mth.sin(time * 0.03f) * 0.02f;

        // Layer 3: faster secondary shimmer for unsettling feel
        float fast = Mth.sin(time * 0.47f) * 0.01f;

        // Layer 4: hash blink from tick count and entity id — sharp opacity drop via hash threshold
        int hash = (entity.tickCount * 73856093) ^ (entity.getId() * 19349663);
        float blink = 0;
        if (((hash >> 10) & 0xFF) < 4) { // ~1.5% chance per tick
            blink = -0.50f;
        }

        return Mth.clamp(base + slow + fast + blink, 0.20f, 0.97f);
    }

    @Override
    protected void setupRotations(WitnessEntity entity, PoseStack poseStack,
                                   float bobAmount, float yBodyRot, float partialTick, float scale) {
        // Rotate towards the player instead of using the body rotation
        float yaw = playerFacingYaw(entity);
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - yaw));
    }

    @Override
    public ResourceLocation getTextureLocation(WitnessEntity entity) {
        return TEXTURE;
    }

    @Override
    protected boolean shouldShowName(WitnessEntity entity) {
        return false;
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.WITNESS.get(), WitnessRenderer::new);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WitnessModel.LAYER_LOCATION, WitnessModel::createBodyLayer);
    }
}
