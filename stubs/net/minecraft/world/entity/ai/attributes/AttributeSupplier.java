// Stand-in for Minecraft 1.21.1 AttributeSupplier: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// The attributes an entity type has, with their base values.
public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    private AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Collections.unmodifiableMap(new LinkedHashMap<>(baseValues));
    }

    public Map<Attribute, Double> baseValues() {
        return baseValues;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder add(Attribute attribute) {
            return add(attribute, attribute.getDefaultValue());
        }

        public Builder add(Attribute attribute, double baseValue) {
            values.put(attribute, baseValue);
            return this;
        }

        /**
         * Leaves the builder open to more adds; Minecraft's build freezes it, and later adds
         * throw.
         */
        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
