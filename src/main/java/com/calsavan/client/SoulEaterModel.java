package com.calsavan.client;

import com.calsavan.horror.SoulEaterEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Head and arms are children of body, so body sway carries them. The wisps hang from root, so body
 * sway does not move them.
 */
public class SoulEaterModel extends HierarchicalModel<SoulEaterEntity> {
 
    public static final ModelLayerLocation LAYER_LOCATION =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("calsavan", "soul_eater"), "main");
 
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
 
    private final ModelPart wispUpper;
    private final ModelPart wispMid;
    private final ModelPart wispLower;
    private final ModelPart wispTail;
 
    /**
     * Each name must match one added in createBodyLayer. inner_face is not kept as a field; it
     * renders with the head as its child.
     */
    public SoulEaterModel(ModelPart root) {
        this.root        = root;
        this.body        = root.getChild("body");
        this.head        = body.getChild("head");
        this.leftArm     = body.getChild("left_arm");
        this.rightArm    = body.getChild("right_arm");
        this.wispUpper   = root.getChild("wisp_upper");
        this.wispMid     = root.getChild("wisp_mid");
        this.wispLower   = root.getChild("wisp_lower");
        this.wispTail    = root.getChild("wisp_tail");
    }
 
    @Override
    public ModelPart root() { return root; }
 
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
 
        // BODY — narrow, tall, humanoid
        // 6 wide, 16 tall, 4 deep — torso only
        PartDefinition body = root.addOrReplaceChild("body",
            CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-3F, -8F, -2F, 6F, 16F, 4F),
            PartPose.offset(0F, 4F, 0F));
 
        // HEAD — boxy and featureless
        PartDefinition head = body.addOrReplaceChild("head",
            CubeListBuilder.create()
                .texOffs(0, 20)
                .addBox(-4F, -8F, -4F, 8F, 8F, 8F),
            // small z-tilt for a crooked posture
            PartPose.offsetAndRotation(0F, -8F, 0F, 0F, 0F, 0.2F));
 
        // inner face plate, slightly in front of the head box
        head.addOrReplaceChild("inner_face",
            CubeListBuilder.create()
                .texOffs(32, 20)
                .addBox(-3F, -6F, -3.5F, 6F, 6F, 1F),
            PartPose.ZERO);
 
        // ARMS — long, thin, held forward
        body.addOrReplaceChild("left_arm",
            CubeListBuilder.create()
                .texOffs(24, 0)
                .addBox(-1F, -1F, -1.5F, 3F, 18F, 3F),
            PartPose.offsetAndRotation(4F, -6F, 0F,
                -1.2F, 0F, -0.15F));
 
        // The box spans -2 to 1, mirroring the left arm's -1 to 2 around its pivot.
        body.addOrReplaceChild("right_arm",
            CubeListBuilder.create()
                .texOffs(36, 0)
                .addBox(-2F, -1F, -1.5F, 3F, 18F, 3F),
            PartPose.offsetAndRotation(-4F, -6F, 0F,
                -1.2F, 0F, 0.15F));
 
        // WISPS — soul trail
        // four layers all tapering toward bottom
        // no particles, just textured boxes
 
        root.addOrReplaceChild("wisp_upper",
            CubeListBuilder.create()
                .texOffs(0, 36)
                .addBox(-2.5F, 0F, -2.5F, 5F, 6F, 5F),
            PartPose.offset(0F, 12F, 0F));
 
        // The wisps stack without gaps: each offset equals the previous offset plus that box's
        // height (12+6=18, 18+5=23, 23+6=29).
        root.addOrReplaceChild("wisp_mid",
            CubeListBuilder.create()
                .texOffs(20, 36)
                .addBox(-2F, 0F, -2F, 4F, 5F, 4F),
            PartPose.offset(0F, 18F, 0F));
 
        root.addOrReplaceChild("wisp_lower",
            CubeListBuilder.create()
                .texOffs(0, 47)
                .addBox(-1.5F, 0F, -1.5F, 3F, 6F, 3F),
            PartPose.offset(0F, 23F, 0F));
 
        root.addOrReplaceChild("wisp_tail",
            CubeListBuilder.create()
                .texOffs(12, 47)
                .addBox(-1F, 0F, -1F, 2F, 8F, 2F),
            PartPose.offset(0F, 29F, 0F));
 
        // All texOffs values above assume a 64×64 texture.
        return LayerDefinition.create(mesh, 64, 64);
    }
 
    @Override
    public void setupAnim(SoulEaterEntity entity,
                          float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
 
        float time = ageInTicks;
 
        // HEAD — pitches toward the local player
        LocalPlayer clientPlayer = Minecraft.getInstance().player;
 
        if (clientPlayer != null) {
            double dx = clientPlayer.getX() - entity.getX();
            double dy = clientPlayer.getEyeY() - (entity.getY() + entity.getEyeHeight());
            double dz = clientPlayer.getZ() - entity.getZ();
 
            double  hDist  = Math.sqrt(dx * dx + dz * dz);
            // The elevation angle to the player's eyes, negated because negative xRot tips the
            // head up. atan2 copes with hDist 0.
            float targetXRot = (float) -Mth.atan2(dy, hDist);
 
            // slight overshoot jitter — the thing knows you're coming
            // but doesn't finish the turn
            float overshootPhase = (time % 60f) / 60f;
            // The cycle is 60 ticks. For the first 3 ticks the full overshoot (0.15–0.45 rad)
            // applies. It then fades to zero over 12 ticks and stays zero for the remaining 45.
            float overshoot      = 0f;
            if (overshootPhase < 0.05f) {
                overshoot = 0.3f + Mth.sin(time * 1.7f) * 0.15f;
            } else if (overshootPhase < 0.25f) {
                // Runs 0 to 1 across phase 0.05–0.25, so the overshoot has no jump at either end.
                float correction = (overshootPhase - 0.05f) / 0.2f;
                overshoot = (0.3f + Mth.sin(time * 1.7f) * 0.15f) * (1f - correction);
            }
 
            head.xRot = targetXRot + overshoot * 0.5f;
            // The twitch code below adds to this with +=, so twitches must stay after these
            // assignments.
            head.yRot = overshoot; // slight sideways drift, not lateral offset
            // base tilt 0.2 rad
            head.zRot = 0.2f + Mth.sin(time * 0.03f) * 0.08f;
        } else {
            // With no local player the head returns to rest. 0.2 matches the tilt baked into
            // createBodyLayer.
            head.xRot = 0f;
            head.yRot = 0f;
            head.zRot = 0.2f;
        }
 
        // BODY — barely breathes
        body.xRot = Mth.sin(time * 0.04f) * 0.03f;
        // Every rotation is reassigned each call, so nothing accumulates across frames.
        body.zRot = Mth.sin(time * 0.025f) * 0.02f;
 
        // ARMS — hang with machine stillness
        // small phase-offset oscillation only, mirrored between the arms
        float armSway = Mth.sin(time * 0.06f) * 0.15f;
        // -1.2 is the baked forward pose. The arms sway in opposite directions, up to ±0.15 rad
        // each.
        leftArm.xRot = -1.2f + armSway;
        leftArm.zRot = -0.15f + Mth.sin(time * 0.07f) * 0.1f;
        rightArm.xRot = -1.2f - armSway;
        rightArm.zRot = 0.15f - Mth.sin(time * 0.07f) * 0.1f;
        leftArm.yRot = Mth.sin(time * 0.04f) * 0.08f;
        rightArm.yRot = -Mth.sin(time * 0.04f) * 0.08f;
 
        // WISP SWAY — four layers all waving slightly
        // each at different phase — bottom lags, top leads
        // like a flag in no wind, following something that moved earlier
        float waveSpeed     = 0.08f;
        float waveAmplitude = 0.12f;
 
        // The wisps are siblings under root, so each swings about its own pivot. Per-layer phase
        // steps of 0.8 and amplitude factors 1.0/1.3/1.6/2.0 make lower layers lag and swing
        // wider, with the tail reaching ±0.24 rad.
        wispUpper.xRot = Mth.sin(time * waveSpeed) * waveAmplitude;
        wispUpper.zRot = Mth.cos(time * waveSpeed * 0.7f) * waveAmplitude * 0.5f;
 
        wispMid.xRot   = Mth.sin(time * waveSpeed + 0.8f) * waveAmplitude * 1.3f;
        wispMid.zRot   = Mth.cos(time * waveSpeed * 0.7f + 0.5f) * waveAmplitude * 0.7f;
 
        wispLower.xRot = Mth.sin(time * waveSpeed + 1.6f) * waveAmplitude * 1.6f;
        wispLower.zRot = Mth.cos(time * waveSpeed * 0.7f + 1.0f) * waveAmplitude * 0.9f;
 
        wispTail.xRot  = Mth.sin(time * waveSpeed + 2.4f) * waveAmplitude * 2.0f;
        wispTail.zRot  = Mth.cos(time * waveSpeed * 0.7f + 1.5f) * waveAmplitude * 1.2f;
 
        // TWITCHES
        // three twitch channels — head, left arm, right arm
        // each reads its own slots of a deterministic hash of tick + entity id
        int t  = entity.tickCount;
        // tickCount is an integer, so twitches hold for a whole tick and change on the next. The
        // entity id gives each entity a different pattern. Integer overflow simply wraps.
        int hash = twitchHash(t, entity.getId() * 5381);
 
        // HEAD TWITCH
        if (twitchRoll(hash, 0) < 0.06f) {
            // Taken when slot 0 rolls below 0.06. Slots 3 and 5 use 0.08 for the arms.
            head.yRot += twitchValue(hash, 1) * 0.8f;
            head.zRot += twitchValue(hash, 2) * 0.4f;
        }
 
        // LEFT ARM TWITCH
        if (twitchRoll(hash, 3) < 0.08f) {
            leftArm.xRot += twitchValue(hash, 4) * 0.30f;
        }
 
        // RIGHT ARM TWITCH — X axis only
        if (twitchRoll(hash, 5) < 0.08f) {
            rightArm.xRot += twitchValue(hash, 6) * 0.30f;
        }
 
    }
 
    // deterministic hash — no Math.random() so values persist across frames
    private static int twitchHash(int tick, int seed) {
        // Wrapping int multiplication and the arithmetic >> mix the bits. The result may be
        // negative.
        int h = tick * 73856093 ^ seed;
        h = (h >> 16 ^ h) * 45684175;
        h = (h >> 16 ^ h) * 45684175;
        h = h >> 16 ^ h;
        return h;
    }
 
    // returns 0.0 - 1.0 roll value for a given hash and slot
    private static float twitchRoll(int hash, int offset) {
        // The long multiplier promotes the product to long. The 0x7FFFFFFF mask keeps 31
        // non-negative bits, so the result lies in [0, 1]. Slot 0 multiplies by 1.
        return ((hash * (offset * 2654435761L + 1) & 0x7FFFFFFF)) / (float) 0x7FFFFFFF;
    }
 
    // returns -1.0 to +1.0 value for twitch amplitude
    private static float twitchValue(int hash, int offset) {
        // Maps [0, 1] onto [-1, 1].
        return twitchRoll(hash, offset) * 2f - 1f;
    }
}
