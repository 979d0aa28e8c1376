// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    /**
     * u and v are ignored here, as is mirror, unlike Minecraft, where both set later boxes'
     * texture.
     */
    public CubeListBuilder texOffs(int u, int v) {
        return this;
    }

    public CubeListBuilder mirror() {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth,
                                  CubeDeformation deformation) {
        float g = deformation.grow;
        cubes.add(new ModelPart.Cube(x - g, y - g, z - g, x + width + g, y + height + g, z + depth + g));
        return this;
    }

    List<ModelPart.Cube> cubes() {
        return cubes;
    }
}
