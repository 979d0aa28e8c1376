// Stand-in for Minecraft 1.21.1 Attribute: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public class Attribute {
    private final ResourceLocation id;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(ResourceLocation id, double defaultValue, double minValue, double maxValue) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    /**
     * Clamps for every attribute; in Minecraft only RangedAttribute clamps, with NaN giving its
     * minimum.
     */
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
