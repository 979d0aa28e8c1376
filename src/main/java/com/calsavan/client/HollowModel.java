package com.calsavan.client;

import com.calsavan.horror.HollowEntity;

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
 * HollowModel — client-side model for the Hollow entity.
 *
 * Design proportions are DIFFERENT from a normal Minecraft humanoid.
 * Narrow, spindly limbs. Disproportionately long arms. Short legs.
 * The motion is driven by slow sine waves plus rare, hash-driven twitches.
 *
 * The arm pose is also different from the player model: arms hang slightly
 * forward, as if the creature is perpetually reaching toward something.
 *
 * Texture: assets/calsavan/textures/entity/hollow.png
 */
public class HollowModel extends HierarchicalModel<HollowEntity> {

    /**
     * Must match the key used by bakeLayer in HollowRenderer and by registerLayerDefinitions, or
     * baking finds no layer.
     */
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("calsavan", "hollow"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart shoulders;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;

    /**
     * Child names must match those built in createBodyLayer; a mismatch fails here. Head, arms and
     * shoulders are children of body, so they inherit its sway.
     */
    public HollowModel(ModelPart root) {
        this.root      = root;
        this.body      = root.getChild("body");
        this.head      = body.getChild("head");
        this.leftArm   = body.getChild("left_arm");
        this.rightArm  = body.getChild("right_arm");
        this.shoulders = body.getChild("shoulders");
        this.leftLeg   = root.getChild("left_leg");
        this.rightLeg  = root.getChild("right_leg");
    }

    @Override
    public ModelPart root() { return root; }

    // ── LayerDefinition ───────────────────────────────────────────────────────

    /**
     * Model proportions summary (all values in model units, 1 unit = 1/16 block):
     *
     *   Torso: narrow — 4px wide × 20px tall × 3px deep (vs Steve's 8×12×4)
     *   Arms: extremely long — 2px wide × 22px each (vs Steve's 4×12×4)
     *   Legs: short and narrow — 2px wide × 18px each
     *   Head: small — 5×5×5, disproportionately small relative to body
     *
     * Arm poses: both arms hang forward ~3° from vertical at rest.
     * The effect is a gesture of perpetual reaching — an empty hand.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Layout in root space: the body box spans y -8 to 12, so the legs, which start at y 12,
        // meet the torso bottom. Arms hinge 9 units either side at body y -9, matching the ends of
        // the 18-wide shoulder bar.
        PartDefinition root = mesh.getRoot();

        // ── Torso ────────────────────────────────────────────────────────────
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-2.0f, -10.0f, -1.5f, 4.0f, 20.0f, 3.0f), // very narrow torso
                PartPose.offset(0.0f, 2.0f, 0.0f));

        // ── Head — small, below average size ─────────────────────────────────
        body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 23)
                        .addBox(-2.5f, -5.0f, -2.5f, 5.0f, 5.0f, 5.0f),
                PartPose.offsetAndRotation(0.0f, -10.0f, 0.0f, 0.15f, 0.0f, 0.12f));
        // head tilted 0.15 rad (≈8.6°) forward, 0.12 rad sideways — chronic asymmetry

        // ── Shoulders ─────────────────────────────────────────────────────────
        body.addOrReplaceChild("shoulders",
                CubeListBuilder.create()
                        .texOffs(0, 40)
                        .addBox(-9.0f, -1.5f, -1.5f, 18.0f, 3.0f, 3.0f),
                PartPose.offset(0.0f, -9.0f, 0.0f));

        // ── Left arm — extremely long ─────────────────────────────────────────
        body.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(14, 0)
                        .addBox(-1.0f, 0.0f, -1.0f, 2.0f, 22.0f, 2.0f),
                PartPose.offsetAndRotation(9.0f, -9.0f, 0.0f, 0.05f, 0.0f, -0.08f));

        // ── Right arm — extremely long ────────────────────────────────────────
        body.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(22, 0)
                        .addBox(-1.0f, 0.0f, -1.0f, 2.0f, 22.0f, 2.0f),
                PartPose.offsetAndRotation(-9.0f, -9.0f, 0.0f, 0.05f, 0.0f, 0.08f));

        // ── Legs — short and narrow ───────────────────────────────────────────
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(30, 0)
                        .addBox(-1.0f, 0.0f, -1.0f, 2.0f, 18.0f, 2.0f),
                PartPose.offset(1.5f, 12.0f, 0.0f));

        // Mirrors the left leg at x -1.5. Each part has its own texture offset on the sheet.
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(38, 0)
                        .addBox(-1.0f, 0.0f, -1.0f, 2.0f, 18.0f, 2.0f),
                PartPose.offset(-1.5f, 12.0f, 0.0f));

        // UVs are scaled against 64×64. The shoulder box at texOffs(0, 40) needs 42×6 texels,
        // which ends inside the sheet at u 42 and v 46.
        return LayerDefinition.create(mesh, 64, 64);
    }

    // ── Animation ─────────────────────────────────────────────────────────────

    /**
     * Animate based on entity state.
     *
     * The head-snap mechanic:
     *   While a local player exists, the head tracks the player's eye height
     *   and jerks on an 80-tick cycle (4 seconds). This mimics a creature
     *   periodically confirming it knows where the player is.
     *   The snap is not smooth — it jumps instantly, then decays back,
     *   making it read as a twitch rather than smooth tracking.
     */
    @Override
    public void setupAnim(HollowEntity entity,
                          float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {

        float time = ageInTicks;

        // Head always faces player — this is a lore point ("watching you"), and
        // also means the player sees a head pointed at them even when running away.
        LocalPlayer clientPlayer = Minecraft.getInstance().player;
        if (clientPlayer != null) {
            double dx = clientPlayer.getX() - entity.getX();
            // Compares eye heights, so the pitch points at the player's eyes rather than their
            // feet.
            double dy = (clientPlayer.getEyeY() - (entity.getY() + entity.getEyeHeight()));
            double dz = clientPlayer.getZ() - entity.getZ();
            // Only pitch is tracked here; the renderer turns the whole body to handle yaw.
            double hDist = Math.sqrt(dx * dx + dz * dz);
            // Negated because the model is rendered flipped (scale -1,-1,1).
            float targetXRot = (float) -(Mth.atan2(dy, hDist));

            // Head-snap mechanic: snap toward target in jerky steps on an 80-tick cycle.
            float snapCycle = (ageInTicks % 80f) / 80f;
            // Over 80 ticks: for the first 3.2 ticks the offset holds at 0.4, then it decays
            // linearly to 0 by tick 12, and it stays 0 for the rest of the cycle. Example: at tick
            // 8 the cycle is 0.1, t ≈ 0.545 and snap ≈ 0.18.
            float snapProgress = 0f;
            if (snapCycle < 0.04f) {
                snapProgress = 0.4f; // sudden jerk
            } else if (snapCycle < 0.15f) {
                float t = (snapCycle - 0.04f) / 0.11f;
                snapProgress = 0.4f * (1f - t);
            }

            // X: look up/down at player.  Y: rotate head left/right.  Z: natural tilt.
            head.xRot = targetXRot  + snapProgress * 0.3f;  // vertical tilt toward player
            // Assigned rather than added, so the twitch += below never builds up across frames.
            head.yRot = snapProgress * 0.6f;                 // horizontal jerk
            head.zRot = 0.12f + Mth.sin(ageInTicks * 0.02f) * 0.05f; // natural tilt + sway
        } else {
            // No player in world: hold static tilt
            head.xRot = 0.15f;
            // Matches the resting pose given in createBodyLayer.
            head.yRot = 0f;
            head.zRot = 0.12f;
        }

        // ── Body sway — very slow ────────────────────────────────────────────
        body.xRot = 0.08f + Mth.sin(time * 0.025f) * 0.02f; // forward lean
        body.zRot = Mth.sin(time * 0.015f) * 0.01f;          // almost imperceptible

        // ── Arms — perpetually reaching forward ───────────────────────────────
        // The arms have a constant forward tilt at rest (0.05 rad from vertical)
        // and sway slightly and slowly.
        float armSwing = Mth.sin(time * 0.03f) * 0.04f; // very slow swing
        // Base angles equal the layer pose. armSwing is ±0.04 rad and applied with opposite signs,
        // so the arms sway against each other.
        leftArm.xRot  =  0.05f + armSwing;  // forward lean + sway
        leftArm.zRot  = -0.08f + Mth.sin(time * 0.04f) * 0.03f; // outward slant
        rightArm.xRot =  0.05f - armSwing;  // opposite sway
        rightArm.zRot =  0.08f - Mth.sin(time * 0.04f) * 0.03f;

        // ── Legs — barely moving ───────────────────────────────────────────────
        leftLeg.xRot  =  Mth.sin(time * 0.02f) * 0.02f;  // minimal
        rightLeg.xRot = -Mth.sin(time * 0.02f) * 0.02f;  // opposite

        // ── Micro-twitches — at unpredictable intervals ───────────────────────
        // Every so often a joint jerks slightly; each joint rolls independently.
        // Uses the integer tickCount so a twitch holds for exactly one tick.
        int tick = entity.tickCount;
        // Same tick and id give the same hash on every frame of that tick. The multiplier 7919
        // spreads neighbouring ids apart.
        int hash = twitchHash(tick, entity.getId() * 7919);
        // Each joint reads its own offset slot, so rolls on one hash are independent.
        if (twitchRoll(hash, 0) < 0.03f) { // 3% chance per tick
            head.yRot += twitchValue(hash, 1) * 1.0f; // sudden head turn (rad)
            head.xRot += twitchValue(hash, 2) * 0.5f; // sudden head dip (rad)
        }
        if (twitchRoll(hash, 3) < 0.04f) {
            leftArm.xRot += twitchValue(hash, 4) * 0.6f; // arm jerk (rad, on top of base)
        }
        if (twitchRoll(hash, 5) < 0.04f) {
            rightArm.xRot += twitchValue(hash, 6) * 0.6f;
        }
        // Shoulders are not reassigned above, so the else branch must reset them; otherwise a
        // shift would persist after its tick.
        if (twitchRoll(hash, 7) < 0.02f) { // 2% chance
            shoulders.zRot = twitchValue(hash, 8) * 0.2f; // shoulder shift (rad)
        } else {
            shoulders.zRot = 0f; // no shift this tick
        }
    }

    /**
     * Deterministic per-tick hash for twitch events.
     * Combining tickCount and entity id ensures different mobs twitch independently.
     */
    private static int twitchHash(int tick, int seed) {
        // int multiplications wrap on overflow, and >> is an arithmetic shift.
        int h = tick * 73856093 ^ seed;
        h = ((h >> 16) ^ h) * 45684175;
        h = ((h >> 16) ^ h) * 45684175;
        h = (h >> 16) ^ h;
        return h;
    }

    /** Random 0‑1 based on hash slot — used for event triggering. */
    private static float twitchRoll(int hash, int offset) {
        // The int hash widens to long. The mask keeps the low 31 bits, giving 0..1 inclusive.
        // Offset 0 multiplies by 1, so it reads the hash directly.
        return ((hash * (offset * 2654435761L + 1L)) & 0x7fffffff) / (float)Integer.MAX_VALUE;
    }

    /** Random -1 to +1 based on hash slot — used for amplitude. */
    private static float twitchValue(int hash, int offset) {
        // Maps 0..1 linearly to -1..1.
        return twitchRoll(hash, offset) * 2.0f - 1.0f;
    }
}
