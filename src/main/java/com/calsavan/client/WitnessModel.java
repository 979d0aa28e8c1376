package com.calsavan.client;

import com.calsavan.horror.WitnessEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
 * The Witness — a tall thin humanoid with an eye on the front of its face.
 *
 * The body is a thin vertical pole topped by a head.
 *
 * Eye parts:
 *   - eye: the main eye, slowly pulsing and enlarged while watched
 *   - eye_twin: a second, smaller eye shown only for variant 1
 */
public class WitnessModel extends HierarchicalModel<WitnessEntity> {

    public static final ModelLayerLocation LAYER_LOCATION =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("calsavan", "witness"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart eye;
    private final ModelPart eyeTwin;

    /**
     * Part names must match createBodyLayer: eye and eye_twin are children of head, which is a
     * child of body.
     */
    public WitnessModel(ModelPart root) {
        this.root    = root;
        this.body    = root.getChild("body");
        // The head sits under body, so the body sway also moves the head and eyes.
        this.head    = body.getChild("head");
        this.eye     = head.getChild("eye");
        this.eyeTwin = head.getChild("eye_twin");
    }

    @Override public ModelPart root() { return this.root; }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Thin vertical spine — tall and unsettling
        PartDefinition body = root.addOrReplaceChild("body",
            CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-2f, -20f, -2f, 4f, 20f, 4f),
            PartPose.offset(0f, 6f, 0f));

        // Head — small and featureless below the eye
        PartDefinition head = body.addOrReplaceChild("head",
            CubeListBuilder.create()
                .texOffs(0, 24)
                .addBox(-4f, -8f, -4f, 8f, 8f, 8f),
            PartPose.offset(0f, -20f, 0f));

        // Main eye — flat plate on the -Z (front) face of the head.
        // Thin on Z, wide on X.
        head.addOrReplaceChild("eye",
            CubeListBuilder.create()
                .texOffs(0, 40)
                .addBox(-2.5f, -2f, -4.2f, 5f, 4f, 1f),
            PartPose.offset(0f, -3.5f, 0f));

        // Twin eye for variant 1 — hidden for other witnesses (scaled to 0 in setupAnim)
        head.addOrReplaceChild("eye_twin",
            CubeListBuilder.create()
                .texOffs(8, 40)
                .addBox(-1.5f, -1.5f, -4.2f, 3f, 3f, 1f),
            PartPose.offset(3f, -3.5f, 0f));

        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(WitnessEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        float t = ageInTicks;
        boolean isVoidling = entity.getVariant() == 1;

        // ── Eye pulsing ────────────────────────────────────────────────────
        // Slow pulse; 12% larger while watched. The twin eye follows at 90% size.
        float pulse = 1f + Mth.sin(t * 0.04f) * 0.08f;
        // The pulse spans 0.92..1.08; while watched it becomes about 1.03..1.21.
        float watchMul = entity.isWatched() ? 1.12f : 1.0f;
        float eyeScale = pulse * watchMul;

        // Scales are reassigned every frame, so the flicker's += below lasts only that frame.
        eye.xScale     = eyeScale;
        eye.yScale     = eyeScale;
        eyeTwin.xScale = isVoidling ? eyeScale * 0.9f : 0f;
        eyeTwin.yScale = isVoidling ? eyeScale * 0.9f : 0f;
        // Zero on all three axes hides the twin entirely; variant 1 sets z back to 1.
        eyeTwin.zScale = isVoidling ? 1f : 0f;   // show/hide via Z scale

        // ── Body sway — subtle, barely perceptible ────────────────────────
        body.xRot = Mth.sin(t * 0.018f) * 0.015f;
        body.zRot = Mth.sin(t * 0.022f) * 0.012f;

        // ── Head — pitches toward the player ──────────────────────────────
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) {
            double dx = p.getX() - entity.getX();
            double dy = p.getEyeY() - (entity.getY() + entity.getEyeHeight());
            double dz = p.getZ() - entity.getZ();
            double h  = Math.sqrt(dx * dx + dz * dz);
            // This is half the full look-at pitch. With the player 1 block up and 1 across it
            // gives -0.785 × 0.5 ≈ -0.39 rad.
            head.xRot = (float) -Mth.atan2(dy, h) * 0.5f;  // 50% tracking
        }

        // ── Occasional head tic ────────────────────────────────────────────
        int tick = entity.tickCount;
        // The hash comes from tickCount, so all frames of a tick share the same tic and flicker
        // rolls, at 1.2% and 0.8% per tick.
        int hash = twitchHash(tick, entity.getId() * 6271);
        if (twitchRoll(hash, 0) < 0.012f) {
            head.zRot += twitchValue(hash, 1) * 0.35f;
        } else {
            // Outside a tic the roll follows a slow ±0.02 rad sine, replacing any earlier tic
            // offset.
            head.zRot = Mth.sin(t * 0.01f) * 0.02f;
        }

        // ── Eye flicker — rare ─────────────────────────────────────────────
        if (twitchRoll(hash, 2) < 0.008f) {
            // Random stretch or squash of the eye
            eye.xScale += twitchValue(hash, 3) * 0.3f;
            eye.yScale += twitchValue(hash, 4) * 0.3f;
        }
    }

    private static int twitchHash(int tick, int seed) {
        int h = tick * 73856093 ^ seed;
        h = ((h >> 16) ^ h) * 45684175;
        h = ((h >> 16) ^ h) * 45684175;
        return (h >> 16) ^ h;
    }
    private static float twitchRoll(int hash, int offset) {
        return (hash * (offset * 2654435761L + 1) & 0x7FFFFFFFL) / 2147483648f;
    }
    private static float twitchValue(int hash, int offset) {
        return twitchRoll(hash, offset) * 2f - 1f;
    }

    /** Render only the eye geometry with the given vertex consumer and light. */
    public void renderEyes(PoseStack ps, VertexConsumer vc, int light, int overlay) {
        // This replays the root → body → head transforms so the eyes land where the full render
        // draws them; call it after setupAnim. push/pop leaves the caller's stack unchanged.
        ps.pushPose();
        root.translateAndRotate(ps);
        body.translateAndRotate(ps);
        head.translateAndRotate(ps);
        eye.render(ps, vc, light, overlay);
        eyeTwin.render(ps, vc, light, overlay);
        ps.popPose();
    }
}
