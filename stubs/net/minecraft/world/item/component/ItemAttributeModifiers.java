// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The attribute modifiers an item gives while held (tools: attack damage). */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public record Entry(Attribute attribute, AttributeModifier modifier) {
    }
}
