package com.calsavan.client;

import com.calsavan.ModEntityTypes;
import com.calsavan.horror.SoulEaterEntity;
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
 * Registered on the mod bus on the client only. It supplies both the renderer and the model layer.
 */
@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class SoulEaterRenderer extends LivingEntityRenderer<SoulEaterEntity, SoulEaterModel> {
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("calsavan", "textures/entity/soul_eater.png");

    // base opacity — semi-transparent, you see through it
    private static final float BASE_ALPHA = 0.60f;
    /**
     * One field is shared by every soul eater this renderer draws. It is recomputed before each
     * use.
     */
    private float currentAlpha = BASE_ALPHA;

    public SoulEaterRenderer(EntityRendererProvider.Context ctx) {
        // A shadow radius of 0 means no shadow is drawn.
        super(ctx, new SoulEaterModel(ctx.bakeLayer(SoulEaterModel.LAYER_LOCATION)), 0f);
    }

    private float playerFacingYaw(SoulEaterEntity entity) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return entity.yBodyRot;

        double dx = player.getX() - entity.getX();
        double dz = player.getZ() - entity.getZ();
        // Yaw that faces the player in Minecraft's convention. Example: player due south (+z)
        // gives atan2 = 90°, so yaw = 0, which faces south.
        return (float) (Math.atan2(dz, dx) * (180f / Math.PI)) - 90f;
    }

    @Override
    public void render(SoulEaterEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Current and previous rotations are all set to the same value, so interpolation cannot
        // blend toward an old yaw.
        final float yaw = playerFacingYaw(entity);
        final float previousYRot = entity.getYRot();
        final float previousYRotO = entity.yRotO;
        final float previousBodyYRot = entity.yBodyRot;
        final float previousBodyYRotO = entity.yBodyRotO;
        final float previousHeadYRot = entity.yHeadRot;
        final float previousHeadYRotO = entity.yHeadRotO;
        entity.setYRot(yaw);
        entity.yRotO = yaw;
        entity.yBodyRot = yaw;
        entity.yBodyRotO = yaw;
        entity.yHeadRot = yaw;
        entity.yHeadRotO = yaw;

        float time = entity.tickCount + partialTick;

        // ── POSE STACK ────────────────────────────────────────────────────────

        poseStack.pushPose();

        // hovering idle — gentle vertical oscillation, amplitude 0.15 blocks
        // period ~104 ticks (about 5.2 seconds)
        // this sells "floating" better than any animation cue
        float hoverOffset = Mth.sin(time * 0.06f) * 0.15f;

        // vertical offset — send it up off the ground slightly
        poseStack.translate(0.0, 0.5 + hoverOffset, 0.0);
        // 180 - yaw is the same facing rotation that setupRotations applies.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - yaw));

        // scale — tall
        // y scales slightly with breathing animation
        float breathScale = 1.1f + Mth.sin(time * 0.07f) * 0.02f;
        // Height scales between 1.08 and 1.12. Width and depth stay at 0.9.
        poseStack.scale(0.9f, breathScale, 0.9f);

        // ambient horizontal drift even at idle
        float leanAngle = Mth.sin(time * 0.035f) * 0.03f; // subtle ambient lean
        poseStack.translate(leanAngle, 0.0, leanAngle * 0.7);

        // ── CUSTOM ALPHA ──────────────────────────────────────────────────────
        // we compute the flicker and pass it through the tint color
        currentAlpha = computeFlickerAlpha(entity, partialTick);

        // ── RENDER — flipped Y for entity model convention ────────────────────
        poseStack.pushPose();
        // Model space has Y pointing down with the feet at 24 px (1.5 blocks). Flipping and
        // shifting by -1.501 puts the model's feet at the entity origin.
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        poseStack.translate(0.0F, -1.501F, 0.0F);

        // setupAnim called manually — we skipped super.render() which
            // normally calls it. without this the model has no head tracking,
            // no wisp animation, no arms, nothing.
            float ageInTicks = entity.tickCount + partialTick;
            // Limb swing is passed as 0, so no walk cycle plays.
            this.getModel().prepareMobModel(entity, 0f, 0f, partialTick);
            this.getModel().setupAnim(entity, 0f, 0f, ageInTicks, 0f, 0f);

            // ALPHA via ARGB color — alpha goes in bits 24-31
        int a = (int)(currentAlpha * 255) & 0xFF;
        // A white tint keeps the texture's own colours and varies only the opacity.
        int color = (a << 24) | 0xFFFFFF;

        VertexConsumer vc = bufferSource.getBuffer(
            RenderType.entityTranslucent(TEXTURE));

        // 0xF000F0 is the full-bright lightmap, so packedLight is ignored and the body looks the
        // same in darkness.
        this.getModel().renderToBuffer(poseStack, vc, 0xF000F0,
            OverlayTexture.NO_OVERLAY, color);

        poseStack.popPose();
        // The two pops balance the two pushes above. The restores below must come after all
        // drawing is done.
        poseStack.popPose();
        entity.setYRot(previousYRot);
        entity.yRotO = previousYRotO;
        entity.yBodyRot = previousBodyYRot;
        entity.yBodyRotO = previousBodyYRotO;
        entity.yHeadRot = previousHeadYRot;
        entity.yHeadRotO = previousHeadYRotO;
    }

    /**
     * render() above applies its own facing rotation and does not call this method. The rotation
     * here matches it.
     */
    @Override
    protected void setupRotations(SoulEaterEntity entity, PoseStack poseStack,
                                   float bobAmount, float yBodyRot, float partialTick, float scale) {
        float yaw = playerFacingYaw(entity);
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - yaw));
    }

    @Override
    public ResourceLocation getTextureLocation(SoulEaterEntity entity) {
        return TEXTURE;
    }

    // ── FLICKERING SKIN ───────────────────────────────────────────────────────
    // flicker computed from entity tick count
    // this creates the sense you're watching an underground video stream
    // with heavy compression glitches

    private float computeFlickerAlpha(SoulEaterEntity entity, float partialTick) {
        float time = entity.tickCount + partialTick;

        // not invisible most of the time — just reliably uncertain
        float base = BASE_ALPHA;

        // slow oscillation — large opacity swings, cycle ~6 seconds
        // makes it feel like a signal with bad reception
        float slowFlick = Mth.sin(time * 0.05f) * 0.08f;

        // medium flicker — faster, smaller amplitude
        float medFlick  = Mth.sin(time * 0.17f) * 0.06f;

        // fast glitch — very fast, smallest amplitude
        // mimics videostream compression artifact flickers
        float fastFlick = Mth.sin(time * 0.73f) * 0.04f;

        // compression glitch — occasional sharp spikes
        // based on tick hash so they're deterministic but random-feeling
        float glitch = 0f;
        // * binds tighter than ^, so each product is formed before the XOR.
        int tickHash = entity.tickCount * 73856093 ^ entity.getId() * 19349663;
        // >> binds tighter than &, so this reads bits 8–15. 6 of 256 values is about 2.3%.
        if ((tickHash >> 8 & 0xFF) < 6) { // roughly 2% of ticks
            glitch = -0.25f; // sharp opacity drop — look away
        }

        float finalAlpha = base + slowFlick + medFlick + fastFlick + glitch;
        // The terms sum to 0.42–0.78, or 0.17–0.53 during a glitch. Only the 0.75 cap ever
        // applies; the 0.1 floor is never reached.
        return Mth.clamp(finalAlpha, 0.1f, 0.75f);
    }

    @Override
    protected boolean shouldShowName(SoulEaterEntity entity) {
        return false; // never show nametag
    }

    // ── REGISTRATION ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.SOUL_EATER.get(), SoulEaterRenderer::new);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SoulEaterModel.LAYER_LOCATION, SoulEaterModel::createBodyLayer);
    }
}
