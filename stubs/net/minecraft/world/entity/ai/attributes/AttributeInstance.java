// Stand-in for Minecraft 1.21.1 AttributeInstance: only what the calsavan mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceLocation;

// One attribute of one entity: a base value and modifiers keyed by id.
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttributeModifier> permanent = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    /**
     * Takes the attribute itself, while Minecraft's instance takes and returns a registry holder
     * of it.
     */
    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.getDefaultValue();
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setBaseValue(double value) {
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(this);
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.put(modifier.id(), modifier);
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        boolean removed = modifiers.remove(id) != null;
        if (removed) onDirty.accept(this);
        return removed;
    }

    /**
     * Recomputes on every call, while Minecraft caches the value until a change marks the instance
     * dirty.
     */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) value += m.amount();
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * m.amount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + m.amount();
        }
        return attribute.sanitizeValue(result);
    }
}
