package com.calsavan;

import static com.calsavan.Play.player;
import static com.calsavan.Play.willpower;
import static com.calsavan.Play.willpowerChange;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsavan.horror.GoldenArmorHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Jobs 11-16 and the tree axe, smart hoe and golden armour handler, from the start's verbs.
// Ordered: the compassion streak counts acts across tests, and the Pale Man tests come last.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SurvivalTest {
    // In the stone at y 35 with the drain game rule off and a full stomach, willpower holds still.
    // Nothing golden is held there either: carried gold may call a Pale Man at any second.
    static final String[] STILL = {"/tp 0 35 0", "/gamerule doWillpowerDrain false", "/calsavan hunger set 20",
        "hold minecraft:air"};
    static String loading;

    @BeforeAll
    static void start() {
        loading = Play.startWithConfig("[toggles]\nshadowHunter = false\n[paleMan]\ngoldimiteMinMinutes = 1\ngoldimiteMaxMinutes = 1\n");
        Play.run("/gamerule doHorrorEvents false", "/time set 6000");
    }

    static boolean is(int x, int y, int z, Block block) {
        return player().level().getBlockState(new BlockPos(x, y, z)).is(block);
    }

    static int carried(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < player().getInventory().getContainerSize(); i++) {
            n += player().getInventory().getItem(i).is(item) ? player().getInventory().getItem(i).getCount() : 0;
        }
        return n;
    }

    static boolean persisted(String key) {
        return player().getPersistentData().getCompound("PlayerPersisted").getBoolean(key);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Hits the creature, summoned beside the player, with what is held until it dies; returns the change of willpower. */
    static float kill(String id) {
        float before = willpower();
        Play.run("summon " + id);
        LivingEntity target = player().level().getEntitiesOfClass(LivingEntity.class,
            player().getBoundingBox().inflate(3), e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(id)).get(0);
        for (int i = 0; i < 20 && target.isAlive(); i++) {
            Play.run("attack", "tick 11");
        }
        return willpower() - before;
    }

    @Test
    @Order(1)
    void job13_starterKitOnceAndTheVoidAnswersChat() {
        assertTrue(loading.contains("[chat] Something stirs in the dark."), loading);
        assertEquals(6, carried(Items.APPLE));
        String relog = Play.run("relog");
        assertFalse(relog.contains("Something stirs"), relog);
        assertTrue(relog.contains("you got here. that's something."), relog);
        assertEquals(6, carried(Items.POTATO));
        // calm and no keyword: the Void stays quiet; a keyword always reaches it
        assertEquals("> chat nice day today\n[chat] <Dev> nice day today\n", Play.run("chat nice day today"));
        assertTrue(Play.run("chat hello").contains("[chat] ■ "));
    }

    @Test
    @Order(2)
    void job11_foodAndKillsMoveWillpower() {
        Play.run(STILL);
        // (from 15 up, hunger itself drains nothing)
        Play.run("/calsavan willpower set 50", "/calsavan hunger set 15");
        // each meal also gives restoreEat (1 by default) on top of what the food itself does
        assertEquals(4f, willpowerChange("hold minecraft:cooked_beef", "eat"), 1e-3);
        assertEquals(20, player().getFoodData().getFoodLevel());
        Play.run("/calsavan hunger set 15");
        float raw = willpower();
        String out = Play.run("hold minecraft:beef", "eat");
        assertEquals(-2f, willpower() - raw, 1e-3);
        assertEquals(15 + 3 - 2, player().getFoodData().getFoodLevel());
        assertTrue(out.contains("[actionbar] The raw meat doesn't sit well..."), out);
        Play.run("/calsavan hunger set 15");
        assertEquals(-4f, willpowerChange("hold minecraft:rotten_flesh", "eat"), 1e-3);
        // golden food: willpower, Courage (Luck), extra saturation, night vision for apples and stew
        Play.run("/calsavan hunger set 15");
        assertEquals(11f, willpowerChange("hold minecraft:golden_carrot", "eat"), 1e-3);
        assertEquals(2400, player().getEffect(MobEffects.LUCK).getDuration(), 5);
        assertTrue(player().getFoodData().getSaturationLevel() > player().getFoodData().getFoodLevel());
        assertEquals(26f, willpowerChange("hold calsavan:golden_stew", "eat"), 1e-3);
        assertTrue(player().hasEffect(MobEffects.NIGHT_VISION));
        // at full willpower cooked food changes nothing
        Play.run("/calsavan willpower set 100", "/calsavan hunger set 15");
        assertEquals(0f, willpowerChange("hold minecraft:cooked_beef", "eat"), 1e-3);
        // kills: a villager -8, an animal -3, a monster +1.5
        Play.run("/calsavan willpower set 60", "/calsavan hunger set 20", "hold minecraft:iron_pickaxe");
        assertEquals(-8f, kill("minecraft:villager"), 1e-3);
        assertEquals(-3f, kill("minecraft:cow"), 1e-3);
        assertEquals(1.5f, kill("minecraft:zombie"), 1e-3);
    }

    @Test
    @Order(3)
    void job13_sleepRestoresAndCompassionIsNoticedOnTheThirdAct() {
        Play.run(STILL);
        Play.run("/calsavan willpower set 50", "/time set 6000");
        assertTrue(Play.run("sleep", "tick 5").contains("You can sleep only at night"));
        assertFalse(player().isSleeping());
        // two cooked meals before: this sleep is the third act of self-care
        assertEquals(2, player().getPersistentData().getCompound("PlayerPersisted").getInt("calsavan_care_streak"));
        Play.run("/time set 13000");
        String first = Play.run("sleep", "tick 120");
        assertTrue(first.contains("[actionbar] You can't seem to settle. Your thoughts are too loud."), first);
        assertTrue(first.contains("[chat] three times now."), first);
        Play.run("/calsavan willpower set 50", "/time set 13000");
        String night = Play.run("sleep", "tick 120");
        assertEquals(50 + Config.willpowerRestoreSleep, willpower(), 1e-3);
        assertTrue(night.contains("[chat] ☀ "), night);
        assertTrue(player().level().getDayTime() % 24000 < 100);
    }

    @Test
    @Order(4)
    void job13_groundingQuietMomentsAndMemoryEchoes() {
        Play.run(STILL);
        Play.run("/calsavan willpower set 50");
        float before = willpower();
        String grounded = Play.run("sneak on", "tick 100", "sneak off");
        assertTrue(grounded.contains("[sound] minecraft:block.amethyst_block.chime"), grounded);
        // +5 away from a fire, and the fifth act of self-care is acknowledged with +5
        assertTrue(grounded.contains("[chat] five."), grounded);
        assertEquals(10f, willpower() - before, 0.05f);
        // moving while crouched starts the count again
        assertFalse(Play.run("sneak on", "tick 60", "/tp 2 35 2", "tick 60", "sneak off").contains("chime"));
        // the first dawn of a stage, on the surface
        String stage = com.calsavan.story.StoryProgressManager.getStage(player()).name();
        String dawn = Play.run("/tp 0 64 0", "/time set 23900", "tick 200");
        assertTrue(persisted("calsavan_dawn_" + stage) && dawn.contains("amethyst_block.chime"), dawn);
        // fifty blocks placed
        String[] blocks = new String[50];
        for (int i = 0; i < 50; i++) {
            blocks[i] = "place minecraft:cobblestone " + (10 + i % 10) + " " + (64 + i / 10) + " 10";
        }
        String built = Play.run(blocks);
        assertTrue(persisted("calsavan_built_something") && built.contains("amethyst_block.chime"), built);
        // a memory echo on first entering a biome category (taiga at x 128-383), at most every 3 minutes
        long now = Play.game.server().getTickCount();
        Play.run("tick " + Math.max(1, 3640 - now));
        assertFalse(Play.run("tick 80").contains("chime"), "plains has no category");
        String taiga = Play.run("/tp 300 64 0", "tick 80");
        assertTrue(taiga.contains("quiet, but not empty.") || taiga.contains("something about that is comforting."), taiga);
        assertFalse(Play.run("/tp 0 64 0", "tick 80", "/tp 300 64 0", "tick 80").contains("chime"));
    }

    @Test
    @Order(5)
    void job15_areaToolsAndThePhotograph() {
        Play.run("/tp 0 64 0");
        // looking along z, the pickaxe breaks the x-y square around the block: 3x3, then 5x5
        Play.run("hold calsavan:goldiminion_pickaxe", "break 0 50 20", "hold calsavan:goldimite_pickaxe", "break 20 50 20");
        for (int d = -2; d <= 2; d++) {
            assertEquals(Math.abs(d) <= 1, is(d, 50 + d, 20, Blocks.AIR));
            assertTrue(is(20 + d, 50 - d, 20, Blocks.AIR));
        }
        // the shovel takes the dirt and grass of its square, not the stone under them
        String dug = Play.run("hold calsavan:goldimite_shovel", "break 40 61 20");
        assertEquals(4 * 5, count(dug, "[entity] spawned minecraft:item"));
        assertTrue(is(40, 59, 20, Blocks.STONE) && is(38, 60, 20, Blocks.AIR));
        // a neighbour the Goldiminion tier cannot harvest (obsidian) breaks without a drop
        Play.run("break 41 51 60", "place minecraft:obsidian 41 51 60");
        String mined = Play.run("hold calsavan:goldiminion_pickaxe", "break 40 50 60");
        assertTrue(is(41, 51, 60, Blocks.AIR));
        assertEquals(8, count(mined, "[entity] spawned minecraft:item"), mined);
        // the photograph drains 0.3 each 3 seconds while held
        Play.run(STILL);
        Play.run("/calsavan willpower set 60", "hold calsavan:photograph");
        assertEquals(-0.3f, willpowerChange("tick 60"), 1e-3);
        assertEquals(-0.6f, willpowerChange("tick 120"), 1e-3);
        Play.run("hold minecraft:air");
    }

    @Test
    @Order(6)
    void treeAxeFellsTheTrunkWithinItsReach() {
        Play.run("/tp 0 64 0");
        // a trunk of 3 with a branch leaning 4 blocks out; the Goldiminion axe reaches 3, the Goldimite 6
        for (int x : new int[] {60, 80, 100}) {
            for (int i = 0; i < 7; i++) {
                Play.run("place minecraft:oak_log " + (x + Math.max(0, i - 2)) + " " + (64 + i) + " 60");
            }
        }
        assertTrue(Play.run("place minecraft:oak_log 60 64 60").contains("[error] cannot place"));
        String narrow = Play.run("hold calsavan:goldiminion_axe", "break 60 64 60");
        assertEquals(6, count(narrow, "[entity] spawned minecraft:item"), narrow);
        assertTrue(is(64, 70, 60, Blocks.OAK_LOG) && is(63, 69, 60, Blocks.AIR));
        String wide = Play.run("hold calsavan:goldimite_axe", "break 80 64 60");
        assertEquals(7, count(wide, "[entity] spawned minecraft:item"), wide);
        assertTrue(is(84, 70, 60, Blocks.AIR));
        // never below the broken log
        Play.run("break 100 65 60");
        assertTrue(is(100, 64, 60, Blocks.OAK_LOG) && is(104, 70, 60, Blocks.AIR));
    }

    @Test
    @Order(7)
    void smartHoeTillsItsSquare() {
        Play.run("/tp 0 64 0", "hold calsavan:goldiminion_hoe", "use 0 63 30", "hold calsavan:goldimite_hoe", "use 20 63 30");
        int narrow = 0;
        int wide = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                narrow += is(dx, 63, 30 + dz, Blocks.FARMLAND) ? 1 : 0;
                wide += is(20 + dx, 63, 30 + dz, Blocks.FARMLAND) ? 1 : 0;
            }
        }
        assertEquals(9, narrow);
        assertEquals(25, wide);
        // farmland cannot be tilled again; a block under a log is left alone
        assertFalse(Play.run("use 0 63 30").contains("hoe.till"));
        Play.run("place minecraft:oak_log 41 64 30", "use 40 63 30");
        assertTrue(is(40, 63, 30, Blocks.FARMLAND) && is(41, 63, 30, Blocks.GRASS_BLOCK));
    }

    @Test
    @Order(8)
    void job16_amuletsOnlyInTheNecklaceSlotAndTheirTooltips() {
        Play.run(STILL);
        Play.run("/calsavan willpower set 60");
        assertTrue(Play.run("curio calsavan:golden_bread").contains("fits no curio slot"));
        assertTrue(Play.run("curio calsavan:amulet_of_the_waking").contains("equipped in the necklace slot"));
        assertEquals(Config.wakingAmuletWpRestore, willpowerChange("tick 20"), 1e-3);
        Play.run("curio calsavan:soul_bound_amulet");
        assertEquals(Config.soulBoundWpRestore, willpowerChange("tick 40") / 2, 1e-3);
        assertEquals(40.0, player().getMaxHealth(), 1e-6);
        assertEquals(0.5, player().getAttribute(Attributes.JUMP_STRENGTH)
            .getModifier(net.minecraft.resources.ResourceLocation.parse("calsavan:soul_bound_jump")).amount(), 1e-6);
        assertEquals(1, player().getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        assertTrue(player().hasEffect(MobEffects.FIRE_RESISTANCE));
        assertTrue(Play.run("curio none").contains("Soul Bound Amulet taken off"));
        assertEquals(20.0, player().getMaxHealth(), 1e-6);
        assertFalse(player().hasEffect(MobEffects.JUMP) || player().hasEffect(MobEffects.DAMAGE_RESISTANCE));
        // in the offhand the Soul Bound gives the hearts too, and takes them back when it leaves the hand
        player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(CalsavanMod.SOUL_BOUND_AMULET.get()));
        Play.run("tick 20");
        assertEquals(40.0, player().getMaxHealth(), 1e-6);
        player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        Play.run("tick 70"); // and its effects wear off
        assertEquals(20.0, player().getMaxHealth(), 1e-6);
        for (String amulet : new String[] {"iron_ward", "amulet_of_the_waking", "soul_bound_amulet"}) {
            String tooltip = Play.run("tooltip calsavan:" + amulet);
            for (String line : Component.translatable("item.calsavan." + amulet + ".tooltip").getString().split("\n")) {
                assertTrue(tooltip.contains("[tooltip] " + line + "\n"), tooltip);
            }
        }
        assertEquals(1, count(Play.run("tooltip calsavan:golden_bread"), "[tooltip]"));
    }

    @Test
    @Order(9)
    void job14_aLethalHitIsTurnedAwayAndArmourTakesItsShare() {
        Play.run("/tp 0 64 0", "/gamerule doWillpowerDrain true", "/calsavan willpower set 90", "/calsavan paleman chase");
        String out = "";
        for (int i = 0; i < 40 && player().getHealth() == 20; i++) {
            out = Play.run("tick 5");
        }
        assertEquals(18, player().getHealth(), 1e-3, "an ordinary hit goes through: " + out);
        out = Play.run("wear calsavan:goldimite_helmet", "wear calsavan:goldimite_chestplate",
            "wear calsavan:goldimite_leggings", "wear calsavan:goldimite_boots", "tick 20");
        assertEquals(17.6, player().getHealth(), 1e-3, "23 armour and 8 toughness leave a fifth: " + out);
        // a hit that would be lethal without the armour leaves the armoured player where they stand
        player().setHealth(2.5F);
        for (int i = 0; i < 40 && player().getHealth() == 2.5F; i++) {
            out = Play.run("tick 5");
        }
        assertEquals(2.1, player().getHealth(), 1e-3, "the armour's share counts: " + out);
        Play.run("wear none");
        for (int i = 0; i < 40 && !out.contains("[effect] Dev +minecraft:resistance level 5"); i++) {
            out = Play.run("tick 10");
        }
        assertTrue(out.contains("[sound] calsavan:jumpscare_scream"), out);
        assertEquals(player().getMaxHealth(), player().getHealth(), 1e-3);
        assertTrue(player().isAlive());
    }

    @Test
    @Order(10)
    void job12_goldToolsOnHitAndAFullSetCallsThePaleMan() {
        Play.run(STILL);
        Play.run("/calsavan willpower set 60", "tick 120");
        Play.run("summon minecraft:zombie", "hold calsavan:goldiminion_sword", "attack");
        assertEquals(100, player().getEffect(MobEffects.MOVEMENT_SPEED).getDuration());
        assertEquals(2f, willpowerChange("tick 11", "hold calsavan:goldimite_sword", "attack"), 1e-3);
        assertTrue(player().hasEffect(MobEffects.DAMAGE_BOOST));
        // full sets: tier 1 Goldiminion, tier 2 Goldimite; a mixed set is none
        for (String piece : new String[] {"helmet", "chestplate", "leggings", "boots"}) {
            Play.run("wear calsavan:goldiminion_" + piece);
        }
        assertEquals(1, GoldenArmorHandler.getFullSetTierIndex(player()));
        Play.run("wear calsavan:goldimite_helmet");
        assertEquals(0, GoldenArmorHandler.getFullSetTierIndex(player()));
        for (String piece : new String[] {"chestplate", "leggings", "boots"}) {
            Play.run("wear calsavan:goldimite_" + piece);
        }
        assertEquals(2, GoldenArmorHandler.getFullSetTierIndex(player()));
        // the Goldimite countdown (1 minute in this config) ends with a Pale Man and a loud heartbeat
        String waited = Play.run("tick 1100");
        assertFalse(waited.contains("spawned calsavan:pale_man"), waited);
        String came = Play.run("tick 160");
        assertTrue(came.contains("spawned calsavan:pale_man"), came);
        assertTrue(came.contains("[sound] calsavan:heartbeat") && came.contains("vol 0.90"), came);
    }
}
