/*
 * Draws each mimic with the vanilla player model and default wide Steve skin, as a near-black
 * translucent figure whose opacity flickers. render sets up the pose itself, poses the model from
 * the entity's head and body yaw, takes an alpha from computeAlpha and draws in one pass. It does
 * not call the parent render, so only what it draws appears. Registration runs on the client mod
 * bus.
 */
package com.calsavan.client;

import com.calsavan.ModEntityTypes;
import com.calsavan.horror.MimicEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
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
public class MimicRenderer extends LivingEntityRenderer<MimicEntity, PlayerModel<MimicEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public MimicRenderer(EntityRendererProvider.Context ctx) {
        // The false flag selects the wide-arm player model, matching the wide texture, and the 0f
        // radius gives no ground shadow.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(MimicEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(MimicEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float ageInTicks = entity.tickCount + partialTick;

        poseStack.pushPose();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        poseStack.scale(-1f, -1f, 1f);
        // This is the flip-and-lift the parent renderer uses: model space has Y pointing down, so
        // scale(-1,-1,1) inverts it, and the 1.501 translate lifts the model so its feet rest on
        // the entity's position.
        poseStack.translate(0f, -1.501f, 0f);

        // Drive animation from the entity's tracked yaw values
        getModel().prepareMobModel(entity, 0f, 0f, partialTick);
        // Limb swing and amount are 0, so arms and legs hold still; only head yaw (relative to the
        // body) and pitch move.
        getModel().setupAnim(entity, 0f, 0f, ageInTicks,
                entity.yHeadRot - entity.yBodyRot,
                entity.getXRot());

        // Compute flicker alpha each frame — deterministic from tickCount
        float alpha = computeAlpha(entity, partialTick);
        int alphaInt = Mth.clamp((int)(alpha * 255), 0, 255);

        // Build ARGB — nearly black tint with the flicker alpha
        int argb = (alphaInt << 24) | 0x050505;

        VertexConsumer consumer =
                bufferSource.getBuffer(RenderType.entityTranslucent(TEXTURE));

        // Light is passed as 0 instead of packedLight, so the figure is drawn as if unlit whatever
        // its surroundings.
        getModel().renderToBuffer(poseStack, consumer, 0,
                OverlayTexture.NO_OVERLAY, argb);

        poseStack.popPose();
    }

    /**
     * 0.9 base, sine drift ±0.04, high-freq flutter ±0.025,
     * with deterministic micro-flickers. Clamped to [0.1, 0.95] — never invisible.
     */
    private float computeAlpha(MimicEntity entity, float partialTick) {
        float time = entity.tickCount + partialTick;
        float base  = 0.9f;
        float slow  = Mth.sin(time * 0.05f) * 0.04f;
        float fast  = Mth.sin(time * 0.63f) * 0.025f;

        // Deterministic flicker — seeded by entity id and tick
        int hash = (entity.tickCount * 73856093) ^ (entity.getId() * 19349663);
        // The masked byte spans 0 to 255 and 8 of those values trigger, so about one tick in 32
        // dips by 0.5. The hash uses only whole ticks, so a dip lasts a full tick, and the id term
        // keeps separate mimics out of step.
        float sharp = ((hash >> 12) & 0xFF) < 8 ? -0.5f : 0f;

        // Without a dip the sum spans 0.835 to 0.965 and is capped at 0.95; with one it falls to
        // 0.335 to 0.465.
        return Mth.clamp(base + slow + fast + sharp, 0.1f, 0.95f);
    }

    @Override
    protected boolean shouldShowName(MimicEntity entity) { return false; }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.MIMIC.get(), MimicRenderer::new);
    }
}
