package com.calsavan;

import static com.calsavan.Play.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import com.calsavan.client.BloodMoonSkyHandler;
import com.calsavan.horror.MazeStalkerEntity;
import com.calsavan.horror.StalkerAmbientSpawner;
import com.calsavan.horror.WillpowerManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Jobs 17-20: the horror loop, the stage events, the creatures that come by themselves, The Dark.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HorrorTest {

    @BeforeAll
    static void start() {
        // The mod's debug lines name the events it fires.
        System.setProperty("org.slf4j.simpleLogger.log.com.calsavan", "debug");
        // Shorter waits through the config file, as a player would set them.
        Play.startWithConfig("""
            [events]
            minDelay = 5
            maxDelay = 10
            postEventCooldown = 5
            [bloodMoon]
            chance = 1.0
            darkWarningSecs = 5
            [shadowMaze]
            timer = 30
            [endMaze]
            pullThreshold = 0.0
            [stalker]
            ambientCheckInterval = 10
            ambientSpawnChance = 1.0
            ambientStareDespawn = 2
            [torchCorruption]
            interval = 5
            [toggles]
            shadowHunter = false
            """);
    }

    @BeforeEach
    void calm() {
        Play.run("/gamerule doHorrorEvents false", "/gamerule doBloodMoons false", "/calsavan hunger set 20",
            "/calsavan willpower set 90", "/time set 1000", "dim minecraft:overworld", "/tp 0.5 64 0.5");
    }

    // Ticks in steps until a printed line matches, or the limit; returns what was printed.
    private static String tickUntil(int limit, int step, Predicate<String> seen, String... between) {
        String out = "";
        for (int t = 0; t < limit && !seen.test(out); t += step) {
            out += Play.run(between) + Play.run("tick " + step);
        }
        return out;
    }

    // The colour of the top-left corner of the screen and HUD, written to a PNG as a player's screenshot.
    private static int hudCorner() {
        try {
            Path png = Files.createTempFile("calsavan-hud", ".png");
            Play.run("png " + png);
            return ImageIO.read(png.toFile()).getRGB(2, 2);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // How much red stands above green and blue in a pixel.
    private static int redness(int rgb) {
        return (rgb >> 16 & 0xFF) - Math.max(rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    private static boolean torchAt(int z) {
        return player().level().getBlockState(new BlockPos(0, 64, z)).is(Blocks.TORCH);
    }

    private static Predicate<String> has(String regex) {
        return Pattern.compile(regex).asPredicate();
    }

    // Where the level holds any of the blocks, within r across and 4 up of a place.
    private static List<BlockPos> blocks(ServerLevel level, BlockPos at, int r, Block... any) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, 0, -r), at.offset(r, 4, r))) {
            if (List.of(any).stream().anyMatch(level.getBlockState(p)::is)) found.add(p.immutable());
        }
        return found;
    }

    @Test
    void theLoopCuesAnEventOnlyWhileTheGameRuleAllows() {
        Play.run("/calsavan story stage 5", "/calsavan hunger set 0");
        String out = Play.run("tick 600");
        assertFalse(out.contains("Anticipation cue"), out);

        // Starving, the first event that is not a false alarm is the hunger crisis.
        Play.run("/gamerule doHorrorEvents true");
        out = tickUntil(6000, 20, has("Starvation crisis started"), "/calsavan hunger set 0");
        assertTrue(out.contains("Anticipation cue"), out);
        assertTrue(out.contains("Starvation crisis started for Dev"), out);
        out = Play.run("/calsavan hunger set 20", "tick 1");
        assertTrue(out.contains("...it retreats. For now."), out);
    }

    @Test
    void majorEventsFollowTheHeightAndTheDimension() {
        String deep = "Sculk crept|Warden heartbeat|Morphed \\d+ stone|Darkness \\+ fatigue|Close whisper|Ceiling threat|ores vanished"
            + "|The Watcher spawned|Sound blackout started";
        String surface = "Footprints behind|Distant bell|Stranger's fire";
        String end = "The void gazes back|Reality tears at the seams|Gravity forgets about you|The portal remembers you|You can never truly leave"
            + "|This place was waiting for you|The dragon's death changed nothing|The End is patient";
        Play.run("/calsavan story stage 5", "/gamerule doHorrorEvents true");

        String out = tickUntil(8000, 20, has(deep), "/tp 0.5 -30 0.5", "/calsavan willpower set 90",
            "/calsavan hunger set 20");
        assertTrue(has(deep).test(out), "a deep event below y 0");
        assertFalse(has(surface).test(out), "no surface event below y 0");

        out = tickUntil(8000, 20, has(surface), "/tp 0.5 64 0.5", "/calsavan willpower set 90",
            "/calsavan hunger set 20");
        assertTrue(has(surface).test(out), "a surface event at y 60-120");
        assertFalse(has(deep).test(out), "no deep event on the surface");

        out = tickUntil(8000, 20, has(end), "/execute in minecraft:the_end run tp 0.5 62 0.5", "/calsavan willpower set 90",
            "/calsavan hunger set 20");
        assertTrue(has(end).test(out), "an End horror in the End");
    }

    @Test
    void caveFootstepsAndMiningWhispers() {
        // Underground the footsteps come every 3600 ticks, five steps behind the player, whatever the game rule.
        Play.run("/calsavan story stage 1", "/tp 0.5 30 0.5");
        String out = Play.run("tick 3700");
        assertEquals(5, out.split("calsavan:footsteps_concrete at .* vol 0\\.55", -1).length - 1, out);

        // Breaking blocks below y 50 at low willpower: whispers (35% a block under 25 willpower), none at 60.
        Play.run("/calsavan willpower set 60");
        out = "";
        for (int i = 0; i < 20; i++) out += Play.run("break 2 " + (40 - i) + " 2");
        Predicate<String> whisper = has("\\[actionbar\\] (The stone|Something moves|Distant screams|The blocks feel|You hear scratching"
            + "|A voice from|The cave breathes|The darkness between)");
        assertFalse(whisper.test(out), out);
        Play.run("/calsavan willpower set 20");
        for (int i = 0; i < 40 && !whisper.test(out); i++) out += Play.run("break 3 " + (40 - i) + " 3");
        assertTrue(whisper.test(out), out);
    }

    @Test
    void stageEventsChoirAndCongregation() {
        // Despair, late at night: the congregation gathers (a 20% roll every 600 ticks) and leaves at dawn.
        Play.run("/calsavan story stage 5");
        String out = tickUntil(24000, 600, has("Congregation of \\d+ gathered"), "/time set 15000");
        assertTrue(out.contains("gathered around Dev"), out);
        Predicate<Mob> gathered = m -> m.getTags().contains("calsavan_congregation") && !m.isRemoved();
        List<Mob> mobs = player().serverLevel().getEntitiesOfClass(Mob.class, player().getBoundingBox().inflate(16), gathered);
        assertFalse(mobs.isEmpty(), "mobs stand around the player");
        Play.run("/time set 1000", "tick 1");
        assertTrue(mobs.stream().allMatch(Mob::isRemoved), "they leave at dawn");

        // Revelation: the farewell figure at once; the choir sings every 40-160 ticks by willpower (never before).
        out = Play.run("/calsavan willpower set 0", "tick 39");
        assertFalse(has("calsavan:(hum|woman_sob|creepy_ghost_whisper|grudge_voice|demonic_whisper) at .* vol 0\\.35").test(out), out);
        out = Play.run("/calsavan story stage 6", "tick 41");
        assertTrue(out.contains("A figure steps away from you. It does not look back."), out);
        assertTrue(has("calsavan:(hum|woman_sob|creepy_ghost_whisper|grudge_voice|demonic_whisper) at .* vol 0\\.35").test(out), out);
    }

    @Test
    void hungerAndParanoiaByFoodAndWillpower() {
        Play.run("/calsavan story stage 2");
        String out = Play.run("/calsavan hunger set 10", "tick 200");
        assertTrue(out.contains("[actionbar] Your stomach aches..."), out);
        assertTrue(player().hasEffect(MobEffects.WEAKNESS));
        out = Play.run("/calsavan hunger set 3", "tick 100");
        assertTrue(out.contains("[actionbar] EAT. NOW."), out);
        assertEquals(1, player().getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());

        // Paranoia only from Defiance on, at a low tier.
        Predicate<String> paranoia = has("Phantom sound|Hotbar betrayal|False block sound|Camera drift|Item whisper");
        out = Play.run("/calsavan hunger set 20", "/calsavan willpower set 10", "tick 1000");
        assertFalse(paranoia.test(out), out);
        out = tickUntil(2000, 100, paranoia, "/calsavan story stage 3", "/calsavan willpower set 10");
        assertTrue(paranoia.test(out), out);
    }

    @Test
    void aTorchAwayFromABedGoesOut() {
        // Torches 24 blocks around a low-willpower player break at random, unless within 20 of a bed.
        String out = Play.run("/calsavan willpower set 10", "place minecraft:red_bed 0 64 10",
            "place minecraft:torch 0 64 12", "place minecraft:torch 0 64 -15");
        assertFalse(out.contains("[error]"), out);
        out = tickUntil(4000, 100, s -> !torchAt(-15), "/calsavan willpower set 10");
        assertTrue(out.contains("Torch broke at (0, 64, -15)"), out);
        assertTrue(torchAt(12), "the torch by the bed stays");
        Play.run("break 0 64 12", "break 0 64 10");
    }

    @Test
    void creaturesComeByThemselves() {
        // At night, at low willpower: a witness (a 0.4% roll a tick), a doppelganger (every 4800 ticks),
        // an ambient stalker in the dark (a check every 10 s); in the End, its horrors.
        Play.run("/calsavan story stage 1", "/calsavan willpower set 15", "/time set 14000");
        String out = tickUntil(5000, 100, o -> o.contains("spawned calsavan:witness") && o.contains("spawned calsavan:doppelganger")
            && o.contains("Ambient stalker spawned"), "/calsavan willpower set 15");
        assertTrue(out.contains("[entity] spawned calsavan:witness"), out);
        assertTrue(out.contains("[entity] spawned calsavan:doppelganger"), out);
        assertTrue(out.contains("Ambient stalker spawned"), out);

        Predicate<String> endHorror = has("End Stalker spawned|Congregation started for Dev|Island Decay|The Architect activated");
        out = tickUntil(6000, 100, endHorror, "/execute in minecraft:the_end run tp 0.5 62 0.5", "/calsavan willpower set 10");
        assertTrue(endHorror.test(out), out);
    }

    @Test
    void anAmbientStalkerVanishesAfterTwoSecondsOfStaring() {
        // stalker.ambientStareDespawn 2: 40 ticks of looking at it; time looking away does not count
        Play.run("dim minecraft:the_end", "tick 1", "dim minecraft:overworld", "/tp 0.5 64 0.5", "/calsavan story stage 1",
            "/time set 14000");
        tickUntil(3000, 2, o -> o.contains("Ambient stalker spawned"), "/calsavan willpower set 15");
        MazeStalkerEntity stalker = StalkerAmbientSpawner.getActiveStalker(player().getUUID());
        Play.run("look " + stalker.getX() + " " + (stalker.getY() + 1) + " " + stalker.getZ(), "tick 39");
        assertTrue(stalker.isAlive(), "watched for 39 ticks, it stays");
        Vec3 away = player().position().scale(2).subtract(stalker.position());
        Play.run("look " + away.x + " " + (away.y + 1) + " " + away.z, "tick 10");
        assertTrue(stalker.isAlive(), "not watched, it stays");
        Play.run("look " + stalker.getX() + " " + (stalker.getY() + 1) + " " + stalker.getZ());
        assertTrue(Play.run("tick 1").contains("Ambient stalker vanished for Dev"));
        assertTrue(stalker.isRemoved());
    }

    @Test
    void theDarkFromTheCommandToDawn() {
        // a trip through the End sends away any stalker of an earlier test (the mod's cleanup on a dimension change)
        Play.run("dim minecraft:the_end", "tick 1", "dim minecraft:overworld", "/tp 0.5 64 0.5", "/calsavan story stage 2",
            "/gamerule doBloodMoons true", "/time set 13000");
        String out = Play.run("/calsavan thedark start", "tick 99");
        assertTrue(out.contains("☽ The Dark forced ON"), out);
        assertTrue(has("☠ (Get to shelter|Something is coming|The darkness stirs|You feel it before|The sky is wrong)").test(out), out);
        assertTrue(out.contains("[actionbar] ☠ The Dark arrives in 4s ☠"), out);
        assertFalse(BloodMoonSkyHandler.isBloodMoonActive());
        float before = WillpowerManager.getWillpower(player());
        out = Play.run("tick 1");
        assertTrue(out.contains("☽ The Dark descends... ☽"), out);
        assertTrue(BloodMoonSkyHandler.isBloodMoonActive(), "the client's sky turns red");
        int redTint = redness(hudCorner());
        assertTrue(WillpowerManager.getWillpower(player()) <= before - 10f, "-10 willpower as it starts");
        out += Play.run("tick 20");
        assertTrue(out.contains("[entity] spawned calsavan:maze_stalker"), "a dark stalker comes: " + out);

        // Kills during The Dark: double experience and a roll on the bonus loot table.
        out = Play.run("summon minecraft:chicken 0 64 3");
        for (int i = 0; i < 10 && !out.contains("doubled XP"); i++) out += Play.run("attack", "tick 11");
        Matcher xp = Pattern.compile("The Dark: doubled XP drop (\\d+) → (\\d+)").matcher(out);
        assertTrue(xp.find(), out);
        assertEquals(2 * Integer.parseInt(xp.group(1)), Integer.parseInt(xp.group(2)));
        assertTrue(has("Blood Moon bonus drop: minecraft:(diamond|emerald|gold_ingot|golden_apple)").test(out), out);

        // Dawn ends it: +15 willpower, the advancement, the client's sky back.
        before = WillpowerManager.getWillpower(player());
        out = Play.run("/time set 23999", "tick 2");
        assertTrue(out.contains("☀ The Dark recedes... dawn breaks. ☀"), out);
        var survivor = Play.game.server().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("calsavan", "blood_moon_survivor"));
        assertTrue(player().getAdvancements().getOrStartProgress(survivor).isDone(), "the advancement (announced once)");
        assertTrue(WillpowerManager.getWillpower(player()) >= before + 14f);
        assertFalse(BloodMoonSkyHandler.isBloodMoonActive());
        assertTrue(redTint > 10 && redness(hudCorner()) < 5, "the HUD's red tint came and went");

        // Forced on again: a client that logs in again mid-Dark gets the red sky back; stopped, it goes.
        Play.run("/time set 13000", "/calsavan thedark start", "tick 100", "relog");
        assertTrue(BloodMoonSkyHandler.isBloodMoonActive(), "sent again at login");
        out = Play.run("/calsavan thedark stop");
        assertTrue(out.contains("☀ The Dark forced OFF"), out);
        assertFalse(BloodMoonSkyHandler.isBloodMoonActive());
    }

    @Test
    void theNightlyRollAndTheGameRule() {
        // bloodMoon.chance = 1.0: every night at Descent or later is The Dark, rolled 5 s before nightfall.
        Play.run("/calsavan story stage 2", "/gamerule doBloodMoons true", "/time set 12800");
        String out = Play.run("tick 120");
        assertTrue(out.contains("[actionbar] ☠ The Dark arrives in"), out);
        out = Play.run("tick 100");
        assertTrue(out.contains("☽ The Dark descends... ☽"), out);
        Play.run("/time set 1000", "tick 1");

        // With doBloodMoons false, nothing counts down: the warning is all.
        out = Play.run("/gamerule doBloodMoons false", "/time set 13000", "/calsavan thedark start", "tick 200");
        assertFalse(out.contains("The Dark arrives in") || out.contains("The Dark descends"), out);
        Play.run("/calsavan thedark stop");
    }

    @Test
    void theShadowHunterSwitchAndTheShadowMazeTimer() {
        // toggles.shadowHunter = false: zero willpower pulls no one (the hunters wait out the world's first 5 minutes).
        String out = Play.run("/calsavan story stage 2", "tick 6000", "/calsavan willpower set 0", "tick 100");
        assertFalse(out.contains("The shadows close in."), out);

        // Switched on, the Shadow pulls the player in; one Shadow Maze a game, so its timer is tested here.
        Config.shadowHunterEnabled = true;
        out = Play.run("/calsavan willpower set 0", "tick 1");
        assertTrue(out.contains("Something drags you into the dark."), out);
        out = Play.run("tick 598"); // shadowMaze.timer = 30 s
        assertFalse(out.contains("TIME'S UP."), out);
        out = Play.run("tick 2");
        assertTrue(out.contains("TIME'S UP."), out);
        assertTrue(out.contains("The shadows spit you out. You weren't worthy."), out);
        assertFalse(out.contains("You escaped."), "no reward for running out of time");
    }

    @Test
    @Order(Integer.MAX_VALUE) // it stops the server, so it runs last
    void theEndsHorrorsPutBackTheBlocksTheyChanged() {
        ServerLevel end = Play.game.server().getLevel(Level.END);
        BlockPos spawn = new BlockPos(0, 61, 0); // on the island's top, y 60
        String toTheEnd = "/execute in minecraft:the_end run tp 0.5 61 0.5";
        // a block each 15 ticks while the player does not look where it began (at their feet)
        String out = tickUntil(30000, 100, has("The Architect activated"), toTheEnd, "look 10.5 62.62 0.5",
            "/calsavan willpower set 10");
        assertTrue(out.contains("The Architect activated"), out);
        Play.run("tick 60");
        assertFalse(blocks(end, spawn, 3, Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN).isEmpty(), "the Architect builds a cage");
        Play.run("dim minecraft:overworld", "tick 1");
        assertEquals(List.of(), blocks(end, spawn, 3, Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN), "the cage goes as the player leaves");

        // The island's decay is put back 15 s later, or when the server stops before that.
        out = tickUntil(30000, 100, has("Island Decay"), toTheEnd, "/calsavan willpower set 10");
        assertTrue(out.contains("Island Decay"), out);
        List<BlockPos> decayed = blocks(end, spawn.below(), 5, Blocks.AIR).stream().filter(p -> p.getY() == 60).toList();
        assertFalse(decayed.isEmpty(), out);
        Play.game.stop();
        assertTrue(decayed.stream().allMatch(p -> end.getBlockState(p).is(Blocks.END_STONE)), "the end stone is back");
    }
}
