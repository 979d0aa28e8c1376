// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Host side: the plain ground a level shows where nothing has been placed. */
public enum Terrain {
    /** Bedrock at the bottom, stone, three layers of dirt, grass at y 63. */
    OVERWORLD,
    /** Bedrock floor and roof, a netherrack floor up to y 31 and a netherrack ceiling from y 96. */
    NETHER,
    /** An end-stone island around 0,0 (radius 100, top at y 60) over the void. */
    END,
    /** Nothing at all. */
    VOID;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final List<String> OVERWORLD_BIOMES = List.of("plains", "forest", "birch_forest", "taiga",
        "desert", "savanna", "jungle", "swamp", "snowy_plains", "badlands", "beach", "ocean", "stony_peaks",
        "mushroom_fields");
    private static final List<String> NETHER_BIOMES = List.of("nether_wastes", "soul_sand_valley", "basalt_deltas",
        "crimson_forest", "warped_forest");

    /** The biome of the 256-block region holding x z, or null in the spawn region around 0 0 (the level's own biome). */
    public ResourceKey<Biome> biomeAt(int x, int z) {
        List<String> biomes = this == OVERWORLD ? OVERWORLD_BIOMES : this == NETHER ? NETHER_BIOMES : List.of();
        int rx = (x + 128) >> 8, rz = (z + 128) >> 8;
        if (biomes.isEmpty() || (rx == 0 && rz == 0)) return null;
        String name = biomes.get(Math.floorMod(rx * 31 + rz * 17, biomes.size()));
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }

    /** The highest y this terrain fills. */
    public int top(int minY) {
        return switch (this) {
            case OVERWORLD -> 63;
            case NETHER -> 127;
            case END -> 60;
            case VOID -> minY - 1;
        };
    }

    public BlockState blockAt(int x, int y, int z, int minY) {
        switch (this) {
            case OVERWORLD:
                if (y == minY) return Blocks.BEDROCK.defaultBlockState();
                if (y < minY || y > 63) return AIR;
                if (y == 63) return Blocks.GRASS_BLOCK.defaultBlockState();
                if (y >= 60) return Blocks.DIRT.defaultBlockState();
                return Blocks.STONE.defaultBlockState();
            case NETHER:
                if (y == 0 || y == 127) return Blocks.BEDROCK.defaultBlockState();
                if ((y > 0 && y <= 31) || (y >= 96 && y < 127)) return Blocks.NETHERRACK.defaultBlockState();
                return AIR;
            case END:
                double dist = Math.sqrt((double) x * x + (double) z * z);
                if (dist > 100 || y > 60) return AIR;
                int bottom = 40 + (int) (dist / 5);
                return y >= bottom ? Blocks.END_STONE.defaultBlockState() : AIR;
            default:
                return AIR;
        }
    }
}
