package com.calsavan.client;

import com.calsavan.horror.MazeStalkerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * 8-legged spider body with a human head, arms, and a gaping spider jaw.
 *
 * ### Spider body
 * Eight symmetrical legs arranged in 4 rank pairs:
 *   - spider_leg_fr/fl — front pair
 *   - spider_leg_mfr/mfl — mid-front pair
 *   - spider_leg_mbr/mbl — mid-back pair
 *   - spider_leg_br/bl — back pair
 *
 * All leg pivots sit at y=6 on either side of the body.
 */
public class StalkerPlayerModel extends PlayerModel<MazeStalkerEntity> {

    /**
     * The constructor looks up parts by name, so the root baked for this layer has to come from
     * createBodyLayer.
     */
    public static final ModelLayerLocation LAYER_LOCATION =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("calsavan", "maze_stalker"), "main");

    /** Upper leg pivot parts (legs[0..7]). */
    private final ModelPart[] upperLegs = new ModelPart[8];
    /** Lower leg (knee→tip) child of each upperLeg. */
    private final ModelPart[] lowerLegs = new ModelPart[8];
    /** Spider jaw child of head. */
    private final ModelPart jaw;

    // ── Animation constants ───────────────────────────────────────────────────
    private static final float JAW_GAPE           = 1.2f;
    /**
     * The chances are per-tick probabilities compared against twitchRoll, which lies in 0..1. So
     * 0.12 means roughly one tick in eight.
     */
    private static final float TWITCH_CHANCE       = 0.12f;
    private static final float HEAD_SNAP_CHANCE     = 0.03f;
    /**
     * This is in radians and scales twitchValue's -1..1 range, so an arm twitch on X spans up to
     * ±0.4 rad.
     */
    private static final float TWITCH_MAX           = 0.4f;
    private static final float DANGLE_AMPLITUDE     = 0.35f;
    private static final float DANGLE_SPEED         = 0.09f;
    private static final float LEG_SWING_AMPLITUDE  = 0.4f;
    /**
     * This multiplies limbSwing. The Y swing runs at twice it and the lift at once.
     */
    private static final float LEG_SWING_SPEED      = 0.6662f;

    // Leg segment lengths.
    private static final int   UPPER_LEN     = 20;
    /**
     * The knee pivot sits UPPER_LEN from the hip, so the two boxes meet end to end. LOWER_LEN only
     * sets how far the tip reaches.
     */
    private static final int   LOWER_LEN     = 20;
    // 8 leg mounts around body.
    // yRotation/zRotation define the outward direction; the upper leg is built to
    // extend along X from its pivot and then turned by those rotations.
    // zRotation = fixed diagonal tilt so legs angle DOWN from the body like a spider.
    private static final float[] REST_Y_ROT = {
        -0.7853982f,  // legs[0] spider_leg_fr  front-right  — 45°
         0.7853982f,  // legs[1] spider_leg_fl  front-left   — 45°
        -0.3926991f,  // legs[2] spider_leg_mfr mid-front-right  — 22.5°
         0.3926991f,  // legs[3] spider_leg_mfl mid-front-left   — 22.5°
         0.3926991f,  // legs[4] spider_leg_mbr mid-back-right   — 22.5° (mirror of mfr = mfl)
        -0.3926991f,  // legs[5] spider_leg_mbl mid-back-left    — 22.5° (mirror of mfl = mfr)
         0.7853982f,  // legs[6] spider_leg_br  back-right   — 45° (mirror of fr = +45)
        -0.7853982f,  // legs[7] spider_leg_bl  back-left    — 45° (mirror of fl = -45)
    };
    // Fixed outward+downward leg angle.  0.58 rad ≈ 33° for the middle legs.
    private static final float[] REST_Z_ROT = {
        -0.7853982f,   // legs[0] fr
         0.7853982f,   // legs[1] fl
        -0.58f,        // legs[2] mfr
         0.58f,        // legs[3] mfl
        -0.58f,        // legs[4] mbr
         0.58f,        // legs[5] mbl
        -0.7853982f,   // legs[6] br (mirror of fr)
         0.7853982f,   // legs[7] bl (mirror of fl)
    };
    // Knee bend amount: extra Z rotation on lower segment — sharply angle downward.
    private static final float KNEE_BEND = 0.85f;

    /**
     * This order is shared by REST_Y_ROT, REST_Z_ROT, attachZ and the animation: an even index is
     * a right leg and i / 2 is the rank pair. createBodyLayer writes these names and the
     * constructor reads them.
     */
    private static final String[] LEG_NAMES = {
        "spider_leg_fr", "spider_leg_fl",
        "spider_leg_mfr", "spider_leg_mfl",
        "spider_leg_mbr", "spider_leg_mbl",
        "spider_leg_br",  "spider_leg_bl",
    };

    // ── Constructor ───────────────────────────────────────────────────────────

    public StalkerPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
        for (int i = 0; i < 8; i++) {
            upperLegs[i] = root.getChild(LEG_NAMES[i]);
            // Every upper leg needs a child named "lower", as createBodyLayer adds.
            lowerLegs[i] = upperLegs[i].getChild("lower");
        }
        // The jaw is a child of head, so it inherits the head's stare and snaps on top of its own
        // xRot.
        jaw = this.head.getChild("jaw");
    }

    /**
     * Adds the spider legs to PlayerModel's default body parts (head, hat, body,
     * arms, legs) so they are rendered too.
     */
    @Override
    protected Iterable<ModelPart> bodyParts() {
        // Only the upper segments are listed. Lower segments and fangs render through their
        // parents, so listing them too would draw them a second time without the parent transform.
        List<ModelPart> parts = new ArrayList<>();
        super.bodyParts().forEach(parts::add);
        for (ModelPart leg : upperLegs) parts.add(leg); // lower is child of upper
        return parts;
    }

    // ── Layer definition ─────────────────────────────────────────────────────

    public static LayerDefinition createBodyLayer() {
        // The base player parts are built with the wide (non-slim) arm boxes.
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, false);
        PartDefinition root = mesh.getRoot();

        // Jaw: fangs as cubes. The jaw cube rotates open; upper fangs (direct
        // children of head) are stationary, lower fangs (children of the jaw)
        // rotate with the jaw for open/close.
        PartDefinition headDef = root.getChild("head");
        // setupAnim rewrites jaw.xRot every frame around JAW_GAPE, so changing that constant moves
        // both the built and the animated gape.
        PartDefinition jawDef = headDef.addOrReplaceChild("jaw",
            CubeListBuilder.create()
                .texOffs(16, 16)
                .addBox(-4.0f, 0.0f, -8.0f, 8.0f, 3.0f, 8.0f, new CubeDeformation(0.1f)),
            PartPose.offsetAndRotation(0.0f, 0.0f, 2.0f, JAW_GAPE, 0.0f, 0.0f));
        // Upper fangs hang from the head's underside (children of head, no rotation).
        headDef.addOrReplaceChild("fang_upper_left",
            CubeListBuilder.create().texOffs(56, 0).addBox(-1.0f, 0.0f, -1.0f, 2.0f, 5.0f, 2.0f),
            PartPose.offset(-2.5f, 0.0f, -2.5f));
        headDef.addOrReplaceChild("fang_upper_mid",
            CubeListBuilder.create().texOffs(56, 0).addBox(-1.0f, 0.0f, -1.0f, 2.0f, 6.0f, 2.0f),
            PartPose.offset(0.0f, 0.0f, -2.5f));
        headDef.addOrReplaceChild("fang_upper_right",
            CubeListBuilder.create().texOffs(56, 0).addBox(-1.0f, 0.0f, -1.0f, 2.0f, 5.0f, 2.0f),
            PartPose.offset(2.5f, 0.0f, -2.5f));
        // Lower fangs rotate with the jaw (children of the jaw part).
        jawDef.addOrReplaceChild("fang_lower_left",
            CubeListBuilder.create().texOffs(56, 0).addBox(-1.0f, -4.0f, -1.0f, 2.0f, 4.0f, 2.0f),
            PartPose.offset(-2.5f, 0.0f, -7.0f));
        jawDef.addOrReplaceChild("fang_lower_right",
            CubeListBuilder.create().texOffs(56, 0).addBox(-1.0f, -4.0f, -1.0f, 2.0f, 4.0f, 2.0f),
            PartPose.offset(2.5f, 0.0f, -7.0f));

        // Each leg: upper segment points down-out at REST_Y_ROT × REST_Z_ROT from body,
        // lower segment (child, rotated KNEE_BEND down) extends from the knee.
        // Upper cross-section is 3×3, lower is 2×2.
        float attachXRight = -4;          // x each leg's pivot extends FROM
        float attachXLeft  =  4;
        // Ranks are 1 unit apart along Z, from front (-1.5) to back (1.5). The left and right legs
        // of a rank share a Z.
        float[] attachZ      = { -1.5f, -1.5f, -0.5f, -0.5f, 0.5f, 0.5f, 1.5f, 1.5f };
        float[] attachY      = {  6,  6,  6,  6,  6,  6,  6,  6 };  // all leg pivots at y=6

        for (int i = 0; i < 8; i++) {
            // Even indices are right legs, matching LEG_NAMES, and the right side sits on -X.
            boolean right = (i % 2 == 0);
            // Upper leg: long thin rectangular beam extending along X from the pivot
            // (-X on the right side, +X mirrored on the left).
            CubeListBuilder upper = CubeListBuilder.create().texOffs(0, 16);
            // The right box spans x -UPPER_LEN..0, so the pivot is at the body end and the beam
            // turns about the hip.
            if (right) {
                upper.addBox(-UPPER_LEN, -1.5f, -1.5f,
                             UPPER_LEN,  3f,    3f);
            } else {
                // The left box spans 0..UPPER_LEN. mirror() flips the texture so both sides read
                // the same.
                upper.mirror().addBox(0, -1.5f, -1.5f,
                                      UPPER_LEN,  3f,    3f);
            }
            float pivotX = right ? attachXRight : attachXLeft;
            PartDefinition upperPart = root.addOrReplaceChild(
                LEG_NAMES[i],
                upper,
                PartPose.offsetAndRotation(pivotX, attachY[i], attachZ[i],
                                           0, REST_Y_ROT[i], REST_Z_ROT[i]));

            // Lower leg: long thin rectangular beam extending from the knee.
            CubeListBuilder lower = CubeListBuilder.create().texOffs(0, 16);
            float lowerPivotX;
            if (right) {
                lower.addBox(-LOWER_LEN, -1f, -1f,
                             LOWER_LEN,  2f,  2f);
                // The knee pivot is the far end of the upper box (x = -20 right, +20 left), inside
                // the upper leg's rotated frame.
                lowerPivotX = -UPPER_LEN;
            } else {
                lower.mirror().addBox(0, -1f, -1f,
                                      LOWER_LEN,  2f,  2f);
                lowerPivotX = UPPER_LEN;
            }
            // This is the same signed value animateSpiderLegs uses as baseKnee, so the built pose
            // matches the rest pose.
            float kneeZ = right ? -KNEE_BEND : KNEE_BEND;
            upperPart.addOrReplaceChild(
                "lower",
                lower,
                PartPose.offsetAndRotation(lowerPivotX, 0, 0, 0, 0, kneeZ));
        }

        // The texture is 64×64, and every texOffs above must fit inside it.
        return LayerDefinition.create(mesh, 64, 64);
    }

    // ── Animation ──────────────────────────────────────────────────────────

    @Override
    public void setupAnim(MazeStalkerEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        float t = ageInTicks;
        // Multiplying by 7919 spreads consecutive ids apart before hashing; int overflow just
        // wraps.
        int id = entity.getId() * 7919;

        // Reset standard body parts; head.xRot is overridden below to stare at the player.
        head.xRot = 0;  head.yRot = 0;  head.zRot = 0;
        hat.xRot  = 0;  hat.yRot  = 0;  hat.zRot  = 0;
        body.xRot = 0;  body.yRot = 0;  body.zRot  = 0;
        leftArm.xRot  = 0;  leftArm.yRot  = 0;  leftArm.zRot  = 0;
        rightArm.xRot = 0;  rightArm.yRot = 0;  rightArm.zRot  = 0;
        leftLeg.xRot  = 0;  leftLeg.yRot  = 0;  leftLeg.zRot  = 0;
        rightLeg.xRot = 0;  rightLeg.yRot = 0;  rightLeg.zRot  = 0;

        // Head stares at the local player with a sideways tilt and, once every
        // 80 ticks, jerks aside before easing back.
        Player p = Minecraft.getInstance().player;
        if (p != null) {
            double dx = p.getX() - entity.getX();
            double dy = p.getEyeY() - (entity.getY() + entity.getEyeHeight());
            double dz = p.getZ() - entity.getZ();
            double h  = Math.sqrt(dx * dx + dz * dz);
            // atan2 gives the elevation to the player's eyes, and negating it turns it into head
            // pitch. With the player 1 block up and 1 across, atan2(1, 1) = 0.785, so xRot =
            // -0.785.
            float baseDroop = (float) -Mth.atan2(dy, h); // look at the player

            // t is in ticks, so this is an 80-tick cycle. The head snaps for 3.2 ticks (phase <
            // 0.04), eases back over 14.4, then faces the player for 62.4.
            float cycleMs = 80;
            float phase = (t % cycleMs) / cycleMs;
            float turnYaw, turnPitch;
            if (phase < 0.04f) {
                // Snap straight to ~20-29° off the player
                float magnitude = (float) Math.toRadians(20.0 + entity.getId() % 10);   // rad
                // 31 is odd, so the sign follows the id's parity and each entity always turns to
                // the same side.
                float sign = (entity.getId() * 31) % 2 == 0 ? 1f : -1f;
                turnYaw   = magnitude * sign;
                turnPitch = magnitude * 0.3f * -sign;
            } else if (phase < 0.22f) {
                // Easing back — decaying
                float holdT = (phase - 0.04f) / 0.18f;
                float decay = 1f - holdT;
                float magnitude = (float) Math.toRadians(20.0 + entity.getId() % 10);
                float sign = (entity.getId() * 31) % 2 == 0 ? 1f : -1f;
                turnYaw   = magnitude * decay * sign;
                turnPitch = magnitude * 0.3f * decay * -sign;
            } else {
                // Without a local player the head keeps the zero pose set above.
                turnYaw = 0; turnPitch = 0;
            }
            head.yRot = turnYaw;
            head.xRot = baseDroop + turnPitch;
            head.zRot = 0.35f;  // head tilts to the side
            // The hat copies the head so the two boxes never separate.
            hat.yRot = head.yRot;  hat.xRot = head.xRot;  hat.zRot = head.zRot;
        }

        // Jaw breathing
        float jawBreathe = Mth.sin(t * 0.08f) * 0.05f;
        jaw.xRot = JAW_GAPE + jawBreathe;
        jaw.yRot = 0;
        jaw.zRot = 0;

        // Human arms hang loosely
        leftArm.xRot = 0.1f;  leftArm.zRot = -0.15f;
        rightArm.xRot = 0.1f; rightArm.zRot = 0.15f;

        // ── Spider leg swing ─────────────────────────────────────────────
        animateSpiderLegs(limbSwing, limbSwingAmount, t);

        // ── Twitches ─────────────────────────────────────────────────────
        int seed = twitchHash(entity.tickCount, id);
        if (twitchRoll(seed, 0) < TWITCH_CHANCE) {
            leftArm.xRot += twitchValue(seed, 1) * TWITCH_MAX;
            leftArm.zRot += twitchValue(seed, 2) * TWITCH_MAX * 0.5f;
        }
        if (twitchRoll(seed, 3) < TWITCH_CHANCE) {
            rightArm.xRot += twitchValue(seed, 4) * TWITCH_MAX;
            rightArm.zRot += twitchValue(seed, 5) * TWITCH_MAX * 0.5f;
        }

        // Stray leg twitches — rarely, one leg jerks
        if (twitchRoll(seed, 6) < 0.06f) {
            // The twitch adds on top of the pose animateSpiderLegs just wrote, which is why that
            // call comes first.
            int legIdx = Math.abs(seed) % 8;
            upperLegs[legIdx].zRot += twitchValue(seed, 7) * 0.3f;
            lowerLegs[legIdx].zRot += twitchValue(seed, 8) * 0.2f;
        }

        // Head snaps
        if (twitchRoll(seed, 10) < HEAD_SNAP_CHANCE) {
            // The snap adds to the stare angles above, up to ±1.2 rad of yaw. The jaw only opens
            // further because abs is taken.
            head.yRot += twitchValue(seed, 11) * 1.2f;
            head.zRot += twitchValue(seed, 12) * 0.5f;
            hat.yRot = head.yRot;  hat.zRot = head.zRot;
            jaw.xRot += Math.abs(twitchValue(seed, 13)) * 0.4f;
        }

        // Jaw twitch
        if (twitchRoll(seed, 14) < TWITCH_CHANCE * 0.6f) {
            jaw.xRot += twitchValue(seed, 15) * 0.25f;
        }

        // Body stays at rest.
        body.xRot = 0; body.yRot = 0; body.zRot = 0;
    }

    /**
     * Animate the 8 spider legs.
     *
     * Legs are one of 4 pairs (right/left of each rank); both legs of a pair
     * share a phase, with the left leg mirrored. The ranks are offset by
     * 0°, 180°, 90° and 270°.
     *
     * On a stationary entity (swingAmount ≈ 0) the legs hold their rest pose
     * plus a tiny idle twitch so they don't look frozen.
     */
    private void animateSpiderLegs(float limbSwing, float limbSwingAmount, float ageInTicks) {
        // amt is capped at 1, so the idle factor (1 - amt) is never negative and idle motion fades
        // out fully at full stride.
        float amt = Math.min(limbSwingAmount, 1.0f);
        // Phase per rank pair.
        float[] pairPhase = { 0.0f, (float) Math.PI, (float) Math.PI / 2f, (float) Math.PI * 1.5f };

        for (int i = 0; i < 8; i++) {
            boolean right = (i % 2 == 0);
            int pair = i / 2;
            // The lift |sin| and the doubled-speed cos both have period π, so both repeat every π
            // / 0.6662 ≈ 4.7 of limbSwing. Ranks π apart lift together while swinging opposite.
            float phase = pairPhase[pair];

            // Swing around the Y axis — the "step" motion
            float yStep = Mth.cos(limbSwing * LEG_SWING_SPEED * 2.0f + phase)
                        * LEG_SWING_AMPLITUDE * amt;
            // Lift on the Z axis, always non-negative.
            float zStep = Math.abs(Mth.sin(limbSwing * LEG_SWING_SPEED + phase))
                        * LEG_SWING_AMPLITUDE * amt;

            // Left-side legs mirror so they swing opposite to right-side legs.
            float ySign = right ? 1f : -1f;
            // zSign matches the sign of REST_Z_ROT on each side, so lift always adds to the leg's
            // existing tilt.
            float zSign = right ? -1f : 1f;

            // Idle: gentle subtle twitch even when standing still
            float idleY = Mth.sin(ageInTicks * 0.04f + i * 0.8f) * 0.03f * (1f - amt);
            // The idle phase shifts with i so legs drift out of step. At rest the amplitude is
            // 0.03/0.02 rad, and it is zero at full stride.
            float idleZ = Mth.sin(ageInTicks * 0.03f + i * 1.2f) * 0.02f * (1f - amt);

            // All leg rotations are rewritten from the rest arrays each frame, so twitches added
            // in setupAnim last one frame.
            upperLegs[i].yRot = REST_Y_ROT[i] + ySign * yStep + idleY;
            upperLegs[i].zRot = REST_Z_ROT[i] + zSign * zStep + idleZ;
            upperLegs[i].xRot = 0;

            // Knee bend adds on top of upper leg's own pose: KNEE_BEND base plus
            // 30% of the lift so the knee flexes further at peak lift.
            float baseKnee = right ? -KNEE_BEND : KNEE_BEND;
            // For example, zStep 0.4 on a right leg gives kneeBend -0.12, so lower zRot = -0.85 -
            // 0.12 = -0.97.
            float kneeBend = zSign * zStep * 0.3f;
            lowerLegs[i].zRot = baseKnee + kneeBend;
            lowerLegs[i].xRot = 0;
            lowerLegs[i].yRot = 0;
        }
    }

    /**
     * This is a deterministic integer mix: the same tick and seed always give the same hash.
     * Overflow wraps, and >> keeps the sign bit.
     */
    private static int twitchHash(int tick, int seed) {
        int h = tick * 73856093 ^ seed;
        h = ((h >> 16) ^ h) * 45684175;
        h = ((h >> 16) ^ h) * 45684175;
        h = (h >> 16) ^ h;
        return h;
    }
    private static float twitchRoll(int hash, int offset) {
        // The product is formed in long, its low 31 bits are kept and divided by 2^31, giving
        // 0..1. Offset 0 multiplies by 1, so it reads the hash's own low bits.
        return (hash * ((long) offset * 2654435761L + 1) & 0x7FFFFFFFL) / 2147483648f;
    }
    private static float twitchValue(int hash, int offset) {
        // Maps the 0..1 roll to -1..1.
        return twitchRoll(hash, offset) * 2f - 1f;
    }
}
