// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;

/** The structures of a level. The stand-in's plain terrain generates none. */
public class StructureManager {
    /** Each structure whose pieces cover pos, with the packed chunk positions of its starts. */
    public Map<Structure, Set<Long>> getAllStructuresAt(BlockPos pos) {
        // Always empty, unlike Minecraft's lookup.
        return Map.of();
    }
}
