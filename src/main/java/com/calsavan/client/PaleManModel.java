package com.calsavan.client;

import com.calsavan.horror.PaleManEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * PaleManModel — client-side model for the Pale Man.
 *
 * A tall, thin humanoid about 45px high: head top at y 0, feet at y 45,
 * which PaleManRenderer's translation (bounding-box height 2.9) puts on the ground.
 * Arms hang past the knees. The walk is a long, stiff stride; the head follows the target.
 *
 * Texture: assets/calsavan/textures/entity/pale_man.png
 */
public class PaleManModel extends HierarchicalModel<PaleManEntity> {

    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("calsavan", "pale_man"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;

    public PaleManModel(ModelPart root) {
        this.root     = root;
        this.body     = root.getChild("body");
        this.head     = body.getChild("head");
        this.leftArm  = body.getChild("left_arm");
        this.rightArm = body.getChild("right_arm");
        this.leftLeg  = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
    }

    @Override
    public ModelPart root() { return root; }

    // ── LayerDefinition ───────────────────────────────────────────────────────

    /**
     * Proportions (model units, 1 unit = 1/16 block):
     *
     *   Head:  6×8×6, y 0-8
     *   Torso: 6×16×3, y 8-24
     *   Arms:  2×26 each, from the shoulders (y 9) down to y 35
     *   Legs:  2×21 each, y 24-45
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // ── Torso — narrow and shallow ───────────────────────────────────────
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-3.0f, 0.0f, -1.5f, 6.0f, 16.0f, 3.0f),
                PartPose.offset(0.0f, 8.0f, 0.0f));

        // ── Head — long face ─────────────────────────────────────────────────
        body.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 20)
                        .addBox(-3.0f, -8.0f, -3.0f, 6.0f, 8.0f, 6.0f),
                PartPose.offset(0.0f, 0.0f, 0.0f));

        // ── Arms — hang past the knees ───────────────────────────────────────
        body.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(18, 0)
                        .addBox(-1.0f, 0.0f, -1.0f, 2.0f, 26.0f, 2.0f),
                PartPose.offset(4.0f, 1.0f, 0.0f));

        body.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(26, 0)
                        .addBox(-1.0f, 0.0f, -1.0f, 2.0f, 26.0f, 2.0f),
                PartPose.offset(-4.0f, 1.0f, 0.0f));

        // ── Legs — long and thin ─────────────────────────────────────────────
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(34, 0)
                        .addBox(-1.0f, 0.0f, -1.0f, 2.0f, 21.0f, 2.0f),
                PartPose.offset(1.5f, 24.0f, 0.0f));

        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(42, 0)
                        .addBox(-1.0f, 0.0f, -1.0f, 2.0f, 21.0f, 2.0f),
                PartPose.offset(-1.5f, 24.0f, 0.0f));

        return LayerDefinition.create(mesh, 64, 64);
    }

    // ── Animation ─────────────────────────────────────────────────────────────

    @Override
    public void setupAnim(PaleManEntity entity,
                          float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Head follows the target (angles arrive in degrees)
        head.yRot = (float) Math.toRadians(netHeadYaw);
        head.xRot = (float) Math.toRadians(headPitch);

        // Slight forward stoop that breathes very slowly
        body.xRot = 0.06f + Mth.sin(ageInTicks * 0.03f) * 0.015f;

        // Long, stiff stride — legs and arms swing in opposition
        float stride = Mth.cos(limbSwing * 0.45f) * 0.9f * limbSwingAmount;
        leftLeg.xRot  =  stride;
        rightLeg.xRot = -stride;
        leftArm.xRot  = -stride * 0.6f;
        rightArm.xRot =  stride * 0.6f;

        // Arms hang a little outward
        leftArm.zRot  = -0.05f;
        rightArm.zRot =  0.05f;
    }
}
