// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item.component;

import net.minecraft.network.chat.Component;

import java.util.List;

/** The extra tooltip lines of an item. */
public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public ItemLore(List<Component> lines) {
        // Vanilla styles lore lines purple and italic; here they stay unstyled.
        this(lines, lines);
    }
}
