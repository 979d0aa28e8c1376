// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.registries.RegistryManager;

/** The vanilla items the mod names, registered as minecraft:<name> with the food and stack size the mod reads. */
public class Items {
    /**
     * Arrow, compass and name tag below are plain Items here, without the behaviour of vanilla's
     * ArrowItem, CompassItem and NameTagItem.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ALLIUM = flower("allium");
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3F).build())));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item AZURE_BLUET = flower("azure_bluet");
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build())));
    /**
     * The stews here (beetroot, mushroom, rabbit) leave nothing behind when eaten, whereas in
     * vanilla each one turns into a bowl.
     */
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6F).build()).stacksTo(1)));
    public static final Item BLUE_ORCHID = flower("blue_orchid");
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6F).build())));
    /**
     * Food here has nutrition and saturation only, so raw chicken, poisonous potato, pufferfish,
     * rotten flesh and spider eye lack the hunger, poison or nausea chances that vanilla gives
     * them.
     */
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build())));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build())));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6F).build())));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.8F).build())));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build())));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.8F).build())));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build())));
    public static final Item CORNFLOWER = flower("cornflower");
    public static final Item DANDELION = flower("dandelion");
    /**
     * The ore entries are plain Items that cannot place a block, whereas vanilla registers them as
     * BlockItems of the matching blocks.
     */
    public static final Item DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Item(new Item.Properties()));
    public static final Item DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Item(new Item.Properties()));
    public static final Item DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_ORE = register("diamond_ore", new Item(new Item.Properties()));
    /**
     * The heads here are plain Items, whereas vanilla heads are block items that place the head on
     * the ground or on a wall.
     */
    public static final Item DRAGON_HEAD = register("dragon_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item DRIED_KELP = register("dried_kelp", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.3F).fast().build())));
    /**
     * The two golden apples here give no effects, whereas vanilla gives both regeneration and
     * absorption when eaten, and the enchanted one also resistance and fire resistance.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build()).rarity(Rarity.EPIC)));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build()).rarity(Rarity.RARE)));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS,
        new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7))));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(1.2F).build())));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE,
        new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7))));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET,
        new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7))));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS,
        new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7))));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_ORE = register("gold_ore", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_ORE = register("iron_ore", new Item(new Item.Properties()));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON,
        new Item.Properties().attributes(PickaxeItem.createAttributes(Tiers.IRON, 1.0F, -2.8F))));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item LEATHER_BOOTS = register("leather_boots", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS,
        new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(5))));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE,
        new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(5))));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS,
        new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(5))));
    public static final Item LILAC = flower("lilac");
    public static final Item LILY_OF_THE_VALLEY = flower("lily_of_the_valley");
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6F).build()).stacksTo(1)));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item ORANGE_TULIP = flower("orange_tulip");
    public static final Item OXEYE_DAISY = flower("oxeye_daisy");
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PEONY = flower("peony");
    public static final Item PINK_TULIP = flower("pink_tulip");
    public static final Item PITCHER_PLANT = flower("pitcher_plant");
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item POISONOUS_POTATO = register("poisonous_potato", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build())));
    public static final Item POPPY = flower("poppy");
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build())));
    public static final Item POTATO = register("potato", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.3F).build())));
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.1F).build())));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.3F).build())));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build())));
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.6F).build()).stacksTo(1)));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item RED_TULIP = flower("red_tulip");
    public static final Item ROSE_BUSH = flower("rose_bush");
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.1F).build())));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build())));
    public static final Item SKELETON_SKULL = register("skeleton_skull", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.8F).build())));
    public static final Item SUNFLOWER = flower("sunflower");
    public static final Item TORCHFLOWER = flower("torchflower");
    public static final Item WHITE_TULIP = flower("white_tulip");
    public static final Item WITHER_ROSE = flower("wither_rose");
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item WRITTEN_BOOK = register("written_book", new WrittenBookItem(new Item.Properties().stacksTo(16)));

    // Every block has its item (as the game's BlockItems), under the block's id, where no item above took it.
    static {
        Blocks.AIR.getClass(); // the blocks are registered first
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                // Each gap gets a plain Item rather than a BlockItem, so these items cannot place
                // their block; vanilla declares its block items one by one rather than looping
                // over the block registry.
                RegistryManager.get(Registries.ITEM).register(id, new Item(new Item.Properties()));
            }
        }
    }

    private static <T extends Item> T register(String name, T item) {
        RegistryManager.get(Registries.ITEM).register(ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }

    /** A flower: in the minecraft:flowers item tag. */
    private static Item flower(String name) {
        Item item = new Item(new Item.Properties());
        // The flowers tag is bound in code here and holds only the items made by flower(), whereas
        // vanilla fills it from tag data, where more entries belong, and registers flowers as
        // block items.
        RegistryManager.get(Registries.ITEM).register(ResourceLocation.withDefaultNamespace(name), item)
            .bindTag(ItemTags.FLOWERS);
        return item;
    }
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
}
