// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block;

import java.util.function.ToIntFunction;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.neoforged.neoforge.registries.RegistryManager;

/** The vanilla blocks the mod names, with the properties it reads. */
public class Blocks {
    /**
     * Only plain air exists here; Minecraft also has cave air and void air.
     */
    public static final Block AIR = register("air", new Block(p().air()));

    // stone and the like
    public static final Block STONE = register("stone", new Block(stone(1.5F)));
    public static final Block GRANITE = register("granite", new Block(stone(1.5F)));
    public static final Block DIORITE = register("diorite", new Block(stone(1.5F)));
    public static final Block ANDESITE = register("andesite", new Block(stone(1.5F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(stone(1.5F)));
    public static final Block TUFF = register("tuff", new Block(stone(1.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(2.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(stone(2.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(stone(2.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(stone(1.5F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(stone(1.5F)));
    /**
     * Slabs get no type or waterlogged property here, unlike Minecraft's, so a double slab cannot
     * be expressed.
     */
    public static final Block STONE_SLAB = register("stone_slab", new Block(stone(2.0F).noOcclusion()));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new Block(stone(2.0F).noOcclusion()));
    public static final Block DEEPSLATE = register("deepslate", new Block(stone(3.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(stone(3.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(p().strength(-1.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(stone(50.0F).tags("incorrect_for_iron_tool")));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian",
            new Block(stone(50.0F).tags("incorrect_for_iron_tool").lightLevel(s -> 10)));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(stone(1.8F)));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", new Block(stone(1.25F)));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(stone(1.5F).notSolid()));
    public static final Block SCULK = register("sculk", new Block(p().strength(0.2F).tags("mineable/hoe")));
    public static final Block SCULK_VEIN = register("sculk_vein", new MultifaceBlock(p().strength(0.2F).noCollission().tags("mineable/hoe")));

    // ores
    public static final Block COAL_ORE = register("coal_ore", new Block(stone(3.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(stone(3.0F)));
    /**
     * Ores carry only mineable/pickaxe here; Minecraft also tags iron, copper and lapis ores
     * needs_stone_tool, and gold, redstone, diamond and emerald ores needs_iron_tool.
     */
    public static final Block IRON_ORE = register("iron_ore", new Block(stone(3.0F)));
    public static final Block GOLD_ORE = register("gold_ore", new Block(stone(3.0F)));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(stone(3.0F)));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(stone(3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(stone(3.0F)));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(stone(3.0F)));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(stone(4.5F)));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(stone(4.5F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(stone(4.5F)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(stone(4.5F)));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(stone(4.5F)));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(stone(4.5F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(stone(4.5F)));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(stone(4.5F)));

    // soil
    public static final Block DIRT = register("dirt", new Block(soil(0.5F).tags("dirt")));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(soil(0.5F).tags("dirt")));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(soil(0.6F).tags("dirt")));
    public static final Block FARMLAND = register("farmland", new Block(soil(0.6F).noOcclusion()));
    public static final Block GRAVEL = register("gravel", new Block(soil(0.6F)));
    public static final Block SAND = register("sand", new Block(soil(0.5F)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(soil(0.5F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(soil(0.5F)));

    // plants and webs
    public static final Block SHORT_GRASS = register("short_grass", new Block(plant()));
    public static final Block TALL_GRASS = register("tall_grass", new Block(plant()));
    public static final Block FERN = register("fern", new Block(plant()));
    public static final Block LARGE_FERN = register("large_fern", new Block(plant()));
    public static final Block COBWEB = register("cobweb", new Block(p().strength(4.0F).noCollission()));

    // the nether and the end
    public static final Block NETHERRACK = register("netherrack", new Block(stone(0.4F)));
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", new Block(stone(0.4F)));
    public static final Block WARPED_NYLIUM = register("warped_nylium", new Block(stone(0.4F)));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(stone(2.0F)));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", new Block(stone(2.0F)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(stone(2.0F)));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(stone(1.5F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(0.5F).lightLevel(s -> 3)));
    public static final Block GLOWSTONE = register("glowstone", new Block(p().strength(0.3F).lightLevel(s -> 15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(p().strength(0.0F).noCollission().lightLevel(s -> 10)));
    /**
     * Lava is a plain block here with no level property and no fluid, unlike Minecraft's liquid
     * block.
     */
    public static final Block LAVA = register("lava", new Block(p().strength(100.0F).liquid().lightLevel(s -> 15)));
    public static final Block END_STONE = register("end_stone", new Block(stone(3.0F)));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", new Block(stone(3.0F)));
    public static final Block PURPUR_BLOCK = register("purpur_block", new Block(stone(1.5F)));
    public static final Block PURPUR_PILLAR = register("purpur_pillar", new Block(stone(1.5F)));
    public static final Block PURPUR_STAIRS = register("purpur_stairs", new StairBlock(stone(1.5F).noOcclusion()));
    public static final Block END_ROD = register("end_rod", new Block(p().strength(0.0F).notSolid()
            .with(BlockStateProperties.FACING, Direction.UP).lightLevel(s -> 14)));
    /**
     * The beacon, furnaces, barrel, lectern, campfires, shulker box and beds get a plain
     * BlockEntity here, where Minecraft gives each its own block entity type.
     */
    public static final Block BEACON = register("beacon", new Block(p().strength(3.0F).noOcclusion()
            .lightLevel(s -> 15).blockEntity(BlockEntity::new)));

    // glass
    public static final Block GLASS = register("glass", new Block(p().strength(0.3F).noOcclusion().tags("impermeable")));
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(p().strength(0.3F).tags("impermeable")));
    /**
     * Panes and fences get no north, east, south, west or waterlogged properties here, unlike
     * Minecraft's.
     */
    public static final Block GLASS_PANE = register("glass_pane", new Block(p().strength(0.3F).noOcclusion()));

    // wood
    public static final Block OAK_LOG = register("oak_log", new Block(wood(2.0F).tags("logs")));
    public static final Block BIRCH_LOG = register("birch_log", new Block(wood(2.0F).tags("logs")));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new Block(wood(2.0F).tags("logs")));
    public static final Block STRIPPED_BIRCH_LOG = register("stripped_birch_log", new Block(wood(2.0F).tags("logs")));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood(2.0F).tags("planks")));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood(2.0F).tags("planks")));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(wood(2.0F).tags("planks")));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(wood(2.0F).tags("planks")));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(wood(2.0F).noOcclusion()));
    public static final Block DARK_OAK_STAIRS = register("dark_oak_stairs", new StairBlock(wood(2.0F).noOcclusion()));
    public static final Block OAK_FENCE = register("oak_fence", new Block(wood(2.0F).noOcclusion()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(true, wood(3.0F).noOcclusion().tags("doors", "wooden_doors")));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", new DoorBlock(true, wood(3.0F).noOcclusion().tags("doors", "wooden_doors")));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new Block(trapdoor(wood(3.0F)).tags("wooden_trapdoors")));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock(wood(1.0F).noCollission()
            .tags("wall_post_override").blockEntity(SignBlockEntity::new)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(wood(1.5F)));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new Block(wood(1.5F)
            .with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).blockEntity(BlockEntity::new)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(wood(2.5F)));
    public static final Block NOTE_BLOCK = register("note_block", new Block(wood(0.8F)));
    public static final Block BARREL = register("barrel", new Block(wood(2.5F).with(BlockStateProperties.FACING, Direction.NORTH)
            .with(BlockStateProperties.OPEN, false).blockEntity(BlockEntity::new)));
    /**
     * Only facing is set here; Minecraft's chest also has type and waterlogged, so double chests
     * cannot be expressed.
     */
    public static final Block CHEST = register("chest", new Block(wood(2.5F).noOcclusion()
            .with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).blockEntity(ChestBlockEntity::new)));
    public static final Block LECTERN = register("lectern", new Block(wood(2.5F).noOcclusion()
            .with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).blockEntity(BlockEntity::new)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(wood(2.0F).notSolid()
            .lightLevel(litLight(15)).blockEntity(BlockEntity::new)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(wood(2.0F).notSolid()
            .lightLevel(litLight(10)).blockEntity(BlockEntity::new)));

    // metal and workshop blocks
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(false, stone(5.0F).noOcclusion().tags("doors")));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new Block(trapdoor(stone(5.0F))));
    public static final Block IRON_BARS = register("iron_bars", new Block(stone(5.0F).noOcclusion()));
    public static final Block ANVIL = register("anvil", new Block(stone(5.0F).noOcclusion().with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)));
    public static final Block CAULDRON = register("cauldron", new Block(stone(2.0F).noOcclusion()));
    public static final Block FURNACE = register("furnace", new Block(furnace()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(furnace()));
    public static final Block SMOKER = register("smoker", new Block(furnace()));
    public static final Block SHULKER_BOX = register("shulker_box", new Block(p().strength(2.0F).noOcclusion()
            .with(BlockStateProperties.FACING, Direction.UP).blockEntity(BlockEntity::new)));
    public static final Block POLISHED_BLACKSTONE_BUTTON = register("polished_blackstone_button",
            new ButtonBlock(20, p().strength(0.5F).noCollission().tags("mineable/pickaxe")));

    // light sources
    public static final Block TORCH = register("torch", new Block(smallLight(14).tags("wall_post_override")));
    public static final Block WALL_TORCH = register("wall_torch", new Block(smallLight(14)
            .with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)));
    public static final Block SOUL_TORCH = register("soul_torch", new Block(smallLight(10).tags("wall_post_override")));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new Block(smallLight(10)
            .with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(p().strength(0.0F).noCollission()
            .with(BlockStateProperties.LIT, true).lightLevel(litLight(7)).tags("wall_post_override")));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new Block(p().strength(0.0F).noCollission()
            .with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).with(BlockStateProperties.LIT, true)
            .lightLevel(litLight(7))));
    /**
     * Lanterns lack Minecraft's waterlogged property here.
     */
    public static final Block LANTERN = register("lantern", new Block(stone(3.5F).notSolid()
            .with(BlockStateProperties.HANGING, false).lightLevel(s -> 15)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(stone(3.5F).notSolid()
            .with(BlockStateProperties.HANGING, false).lightLevel(s -> 10)));
    public static final Block CANDLE = register("candle", new CandleBlock(candle()));
    public static final Block WHITE_CANDLE = register("white_candle", new CandleBlock(candle()));
    public static final Block PURPLE_CANDLE = register("purple_candle", new CandleBlock(candle()));
    public static final Block BLACK_CANDLE = register("black_candle", new CandleBlock(candle()));

    // cloth, beds and pots
    public static final Block WHITE_WOOL = register("white_wool", new Block(p().strength(0.8F)));
    public static final Block PINK_WOOL = register("pink_wool", new Block(p().strength(0.8F)));
    public static final Block BLACK_WOOL = register("black_wool", new Block(p().strength(0.8F)));
    public static final Block PINK_CARPET = register("pink_carpet", new Block(p().strength(0.1F).notSolid()));
    public static final Block PURPLE_CARPET = register("purple_carpet", new Block(p().strength(0.1F).notSolid()));
    public static final Block RED_CARPET = register("red_carpet", new Block(p().strength(0.1F).notSolid()));
    public static final Block PINK_BED = register("pink_bed", new BedBlock(bed()));
    public static final Block RED_BED = register("red_bed", new BedBlock(bed()));
    public static final Block FLOWER_POT = register("flower_pot", new Block(p().strength(0.0F).notSolid()));
    public static final Block POTTED_DANDELION = register("potted_dandelion", new Block(p().strength(0.0F).notSolid()));

    /**
     * Tags are bound here from the names each block lists, parsed into the minecraft namespace;
     * Minecraft fills block tags from data pack tag files, with many more members.
     */
    private static Block register(String name, Block block) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Holder.Reference<Block> holder = RegistryManager.get(Registries.BLOCK).register(id, block);
        for (String tag : block.properties().tags) {
            holder.bindTag(TagKey.create(Registries.BLOCK, ResourceLocation.parse(tag)));
        }
        return block.setId(id);
    }

    private static Properties p() {
        return Properties.of();
    }

    private static Properties stone(float strength) {
        return p().strength(strength).tags("mineable/pickaxe");
    }

    private static Properties wood(float strength) {
        return p().strength(strength).tags("mineable/axe");
    }

    private static Properties soil(float strength) {
        return p().strength(strength).tags("mineable/shovel");
    }

    private static Properties plant() {
        return p().strength(0.0F).noCollission();
    }

    private static Properties smallLight(int light) {
        return p().strength(0.0F).noCollission().lightLevel(s -> light);
    }

    private static Properties trapdoor(Properties props) {
        return props.noOcclusion().tags("trapdoors").with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .with(BlockStateProperties.HALF, Half.BOTTOM).with(BlockStateProperties.OPEN, false);
    }

    private static Properties furnace() {
        return stone(3.5F).with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .with(BlockStateProperties.LIT, false).lightLevel(litLight(13)).blockEntity(BlockEntity::new);
    }

    private static Properties candle() {
        return p().strength(0.1F).notSolid().tags("candles")
                .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 3 * s.getValue(BlockStateProperties.CANDLES) : 0);
    }

    private static Properties bed() {
        return p().strength(0.2F).noOcclusion().tags("beds").blockEntity(BlockEntity::new);
    }

    private static ToIntFunction<BlockState> litLight(int light) {
        return s -> s.getValue(BlockStateProperties.LIT) ? light : 0;
    }
}
