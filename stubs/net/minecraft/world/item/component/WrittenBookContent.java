// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item.component;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

import java.util.List;

/** A signed book: title, author, generation, pages. */
public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
}
