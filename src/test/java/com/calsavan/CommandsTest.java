/*
 * Drives one running game through Play by typing /calsavan commands and client actions such as key
 * presses, clicks, looks and ticks, then checks the printed lines ([chat], [actionbar], [sound],
 * [entity], [block]) and server state such as willpower, food level, story stage and nearby
 * creatures. One server is started for the whole class, so every test shares the player, the world
 * and the story stage. Several tests put back the willpower, hunger or stage they change. Each
 * test that spawns things first moves the player to its own spot at least 300 blocks from the
 * others, so that what one test leaves behind stays outside another's 64-block search in near and
 * one.
 */
package com.calsavan;

import static com.calsavan.Play.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import com.calsavan.horror.DoppelgangerEntity;
import com.calsavan.horror.MazeStalkerEntity;
import com.calsavan.horror.MimicEntity;
import com.calsavan.horror.PaleManEntity;
import com.calsavan.horror.SoulEaterEntity;
import com.calsavan.horror.WillpowerManager;
import com.calsavan.horror.WitnessEntity;
import com.calsavan.story.StoryJournalHandler;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Jobs 3-9: every command of CalsavanCommands typed at the start, and what it does over the next ticks.
class CommandsTest {

    @BeforeAll
    static void start() {
        Play.start();
        Play.run("/gamerule doHorrorEvents false"); // no random major events between the typed lines
    }

    /** Puts the player on untouched ground at (x, z), looking south (+z). */
    private static void goTo(int x, int z) {
        // Puts the player at the centre of the block at y 64 and has them look at a point ten
        // blocks further along +z at about eye height, so the gaze is level. For example, goTo(0,
        // 300) stands at (0.5, 64, 300.5) and looks at (0.5, 65.6, 310.5), and the stalker test
        // counts on this heading.
        Play.run("/tp " + x + ".5 64 " + z + ".5", "look " + x + ".5 65.6 " + (z + 10) + ".5");
    }

    private static <T extends Entity> List<T> near(Class<T> type) {
        // Searches the player's bounding box grown by 64 blocks on every side. A creature farther
        // off than that is not found, which is why the tests spread out.
        return player().serverLevel().getEntitiesOfClass(type, player().getBoundingBox().inflate(64));
    }

    private static <T extends Entity> T one(Class<T> type) {
        List<T> found = near(type);
        // Fails the test, naming the class, when none or more than one is found, so a caller can
        // rely on getting the single match.
        assertEquals(1, found.size(), type.getSimpleName() + " near the player");
        return found.get(0);
    }

    // Job 3: /willpower and the V key show the willpower bar on the action bar.
    @Test
    void willpowerBarByCommandAndKey() {
        Screen open;
        // An open screen takes the key presses, so each screen is answered by clicking its first
        // child widget by its label. The loop repeats because answering one screen may open
        // another.
        while ((open = Play.game.minecraft().screen) != null) { // keys go to an open screen: answer it first
            Play.run("click " + open.children().get(0).getMessage().getString());
        }
        Play.run("/calsavan willpower set 55");
        // 55 of 100 fills five of the ten cells of the bar, and the other five show as empty.
        assertTrue(Play.run("/willpower").contains("[actionbar] ☽ █████░░░░░ 55/100 — "));
        String out = Play.run("key v", "tick 1");
        // The check stops at the first digit of the value, so it still passes if the tick moves
        // willpower a little away from 55.
        assertTrue(out.contains("[actionbar] ☽ █████░░░░░ 5"), out);
    }

    // Job 4: willpower get|set, hunger set, shadow.
    @Test
    void willpowerHungerAndShadow() {
        assertTrue(Play.run("/calsavan willpower set 42.4").contains("[chat] ☽ Willpower set to 42.4"));
        assertTrue(Play.run("/calsavan willpower get").contains("[chat] ☽ Willpower: 42.4 / 100"));
        // The float is kept exactly as typed, and get echoes it with one decimal.
        assertEquals(42.4f, WillpowerManager.getWillpower(player()));

        assertTrue(Play.run("/calsavan hunger set 5").contains("[chat] 🍖 Hunger set to 5 / 20"));
        assertEquals(5, player().getFoodData().getFoodLevel());

        String out = Play.run("/calsavan shadow");
        // The reply shows the previous value as a whole number, so 42.4 prints as 42.
        assertTrue(out.contains("[chat] 👤 Willpower set to 0 — The Shadow will come. (was 42)"), out);
        assertEquals(0f, WillpowerManager.getWillpower(player()));
        // Puts willpower and hunger back up so that later tests do not start at zero willpower.
        Play.run("/calsavan willpower set 90", "/calsavan hunger set 20");
    }

    // The arguments' bounds refuse a value out of range, as the game does, and change nothing.
    @Test
    void outOfRangeArgumentsAreRefused() {
        Play.run("/calsavan willpower set 70", "/calsavan hunger set 20");
        // The argument parser rejects each of these before the command runs, and the refusals
        // share one output string.
        String out = Play.run("/calsavan willpower set 101", "/calsavan willpower set -1",
            "/calsavan hunger set 21", "/calsavan story stage 8");
        assertTrue(out.contains("[chat] Float must not be more than 100.0, found 101.0"), out);
        assertTrue(out.contains("[chat] Float must not be less than 0.0, found -1.0"), out);
        assertTrue(out.contains("[chat] Integer must not be more than 20, found 21"), out);
        // Stages run from 0 to 7, matching the eight stages that storyCommands lists, from Denial
        // to Resolved.
        assertTrue(out.contains("[chat] Integer must not be more than 7, found 8"), out);
        assertEquals(70f, WillpowerManager.getWillpower(player()));
        assertEquals(20, player().getFoodData().getFoodLevel());
    }

    // Job 5: each event category, named cave and deep events, and the failures for unknown names.
    @Test
    void eventCommands() {
        goTo(0, 300);
        String out = Play.run("/calsavan event cave tunnel");
        assertTrue(out.contains("[sound] minecraft:entity.generic.explode") && out.contains("⚡ Cave: tunnel horror event triggered!"), out);
        assertTrue(Play.run("/calsavan event cave cobwebs", "find minecraft:cobweb 8").contains("[block] Block{minecraft:cobweb}"));
        // breathing walls grow toward the player, never into the two blocks the player stands in
        Play.run("break 900 40 900", "break 900 41 900", "/tp 900.5 40 900.5", "/calsavan event cave breathing");
        // Both the feet block and the head block must still be air after the walls have grown.
        assertTrue(player().level().getBlockState(player().blockPosition()).isAir()
            && player().level().getBlockState(player().blockPosition().above()).isAir(), "not walled in");
        goTo(0, 300);
        out = Play.run("/calsavan event deep darkness");
        assertTrue(out.contains("⚡ Deep: darkness horror event triggered!"), out);
        assertTrue(player().hasEffect(MobEffects.DARKNESS) && player().hasEffect(MobEffects.DIG_SLOWDOWN));
        for (String category : new String[] {"Psychological", "Atmospheric", "Meta", "Nether (random)", "End (random)",
            "Cave (random)", "Deep (random)"}) {
            // The first word, lowercased, is the subcommand, so "Nether (random)" is typed as
            // "nether". The reply must still carry the full label with "(random)".
            String name = category.split(" ")[0].toLowerCase();
            out = Play.run("/calsavan event " + name);
            assertTrue(out.contains("[chat] ⚡ " + category + " horror event triggered!"), out);
        }
        // The first two go to the cave and deep handlers, which list their own options.
        out = Play.run("/calsavan event cave bogus", "/calsavan event deep bogus", "/calsavan event bogus");
        assertTrue(out.contains("[chat] ❌ Unknown cave event: bogus. Options: footsteps, snuff, cobwebs, mining, ceiling, "
            + "whisper, lure, tunnel, mimic, breathing, echo, animal"), out);
        assertTrue(out.contains("[chat] ❌ Unknown deep event: bogus. Options: sculk, heartbeat, morph, darkness, whisper, "
            + "ceiling, ores, watcher, blackout"), out);
        // A category that is not a known word is refused by the parser with its generic message,
        // and no option list is given.
        assertTrue(out.contains("[chat] Incorrect argument for command"), out);
    }

    // SurfaceHorrorEvents through /calsavan event surface: its trigger line, then the event plays out over ticks.
    @Test
    void surfaceEventPlaysOut() {
        goTo(0, 600);
        String out = Play.run("/calsavan event surface");
        assertTrue(out.contains("[chat] ⚡ Surface horror event triggered!"), out);
        BlockPos fire = null;
        // Scans a 41 by 41 square at the height of the player's feet for a campfire and keeps the
        // last one found.
        for (int dx = -20; dx <= 20; dx++) {
            for (int dz = -20; dz <= 20; dz++) {
                BlockPos p = player().blockPosition().offset(dx, 0, dz);
                if (player().level().getBlockState(p).is(Blocks.CAMPFIRE)) fire = p;
            }
        }
        if (fire != null) { // a stranger's fire: it goes out when the player walks up to it
            assertTrue(out.contains("[actionbar] You smell smoke."), out);
            // Stands two blocks to the +z side of the fire, which counts as walking up to it.
            Play.run("/tp " + fire.getX() + ".5 64 " + (fire.getZ() + 2) + ".5");
        }
        out = Play.run("tick 300");
        // Any one of the three closing lines is accepted, because the command does not fix which
        // surface event plays.
        assertTrue(out.contains("The steps stopped. Right where you stood.") || out.contains("There is no village for miles.")
            || out.contains("The embers are still warm. Nobody is here."), out);
    }

    // Job 6: /calsavan jumpscare: refused on cooldown, else a heartbeat build-up and then the scare (or a false alarm).
    @Test
    void jumpscareBuildsUpAndFires() {
        // 1800 ticks is 90 seconds at 20 ticks a second. The stage is set to 0 first.
        Play.run("/calsavan story stage 0", "tick 1800"); // the cooldown since the last scare (or the server start)
        // The second call comes straight after the first, so it must be refused as on cooldown.
        String out = Play.run("/calsavan jumpscare", "/calsavan jumpscare");
        assertTrue(out.contains("[sound] calsavan:heartbeat") && out.contains("[chat] 👁 Jumpscare triggered!"), out);
        assertTrue(out.contains("[chat] ⏳ Jumpscare on cooldown or disabled"), out);
        out = Play.run("tick 100");
        // The scare sound or the drone of a false alarm; either one ends the build-up.
        assertTrue(out.contains("[sound] calsavan:jumpscare") || out.contains("[sound] calsavan:haunting_drone"), out);
    }

    // Job 6 and MimicEntity: a lure villager stands still; walked up to, it is a jumpscare or a mimic that attacks.
    @Test
    void lureApproachedBringsAMimicThatAttacks() {
        goTo(0, 900);
        MimicEntity mimic = null;
        // Makes up to 20 approaches, stopping at the first one that brings a mimic.
        for (int tries = 0; tries < 20 && mimic == null; tries++) {
            // a lure left by the cave events of another test goes first, as there is one lure at a time
            player().serverLevel().getEntitiesOfClass(Villager.class, player().getBoundingBox().inflate(1000)).forEach(Entity::discard);
            Play.run("tick 1");
            assertTrue(Play.run("/calsavan lure").contains("[chat] 🧟 Lure villager spawned"));
            List<Villager> lures = player().serverLevel().getEntitiesOfClass(Villager.class, player().getBoundingBox().inflate(1000));
            assertEquals(1, lures.size());
            Villager lure = lures.get(0);
            // The lure has no AI, so it stays where it spawned while the player closes in.
            assertTrue(lure.isNoAi());
            // walked up to at a walking pace, a fifth of a block a tick
            String out = "";
            for (int t = 0; t < 200 && !lure.isRemoved(); t++) {
                // Each tick moves the player 0.2 blocks along the unit vector toward the lure. A
                // lure 10 blocks away is reached in about 50 ticks, and the 200-tick limit covers
                // 40 blocks.
                Vec3 at = player().position().add(lure.position().subtract(player().position()).normalize().scale(0.2));
                // Locale.ROOT keeps the decimal separator a dot whatever the machine's locale, as
                // the /tp parser needs.
                out += Play.run(String.format(Locale.ROOT, "/tp %.3f %.3f %.3f", at.x, lure.getY(), at.z), "tick 1");
            }
            // Whatever the outcome, the lure is gone once it has been reached.
            assertTrue(lure.isRemoved(), out);
            List<MimicEntity> mimics = near(MimicEntity.class);
            if (mimics.isEmpty()) {
                assertTrue(out.contains("[sound] minecraft:entity.villager.death"), out); // the lure jumpscare
            } else {
                assertTrue(out.contains("[entity] spawned calsavan:mimic"), out);
                mimic = mimics.get(0);
            }
        }
        assertNotNull(mimic, "one in 20 approaches brings a mimic");
        assertEquals(player(), mimic.getTarget());
        // Moves the player six blocks along +x from the mimic, so it has to cover that distance
        // before it can hit.
        Play.run("/tp " + (mimic.getX() + 6) + " 64 " + mimic.getZ());
        float health = player().getHealth();
        Play.run("tick 40");
        assertTrue(mimic.distanceTo(player()) < 2.5, "the mimic ran at the player");
        assertTrue(player().getHealth() < health, "and hit");
    }

    // Job 7 and DoppelgangerEntity: each of the nine doppelgangers appears; the slow one walks at the player.
    @Test
    void doppelgangers() {
        Play.run("/calsavan story stage 1"); // DoppelgangerHandler moves them from INTRUSION on
        int x = 1200;
        // x is raised before each goTo, so the nine spawns stand at x 1500, 1800 and so on up to
        // 3900.
        for (String type : new String[] {"fast", "watcher", "mirror", "shadow", "crowd", "echo", "stalker", "miner", "slow"}) {
            goTo(x += 300, 0);
            String out = Play.run("/calsavan doppelganger " + type);
            assertTrue(out.contains("[entity] spawned calsavan:doppelganger"), type + ": " + out);
            // The crowd type must bring at least four doppelgangers, and every other type at least
            // one.
            assertTrue(near(DoppelgangerEntity.class).size() >= (type.equals("crowd") ? 4 : 1), type);
        }
        // Only the slow one is within 64 blocks of the last spot, since the earlier spots are 300
        // blocks away.
        DoppelgangerEntity slow = one(DoppelgangerEntity.class);
        float far = slow.distanceTo(player());
        Play.run("tick 100");
        // It must close more than three blocks in 100 ticks.
        assertTrue(slow.distanceTo(player()) < far - 3, "the slow doppelganger walks at the player");
        // Goes back to the stage that the other tests expect.
        Play.run("/calsavan story stage 0");
    }

    // Job 8: the maze stalker freezes while watched and comes when the player looks away.
    @Test
    void stalkerFreezesWhileWatched() {
        goTo(0, 4000);
        assertTrue(Play.run("/calsavan stalker").contains("[chat] 👁 Stalker spawned! Don't look away..."));
        MazeStalkerEntity stalker = one(MazeStalkerEntity.class);
        // goTo aims the gaze along +z, so the stalker spawned eight blocks ahead is in plain view.
        assertEquals(8.0, stalker.distanceTo(player()), 0.5); // straight ahead
        Play.run("tick 20");
        // While it is looked at, the stalker keeps within half a block of its first distance.
        assertEquals(8.0, stalker.distanceTo(player()), 0.5);
        // Looks at z 3990.5, which is behind the player at z 4000.5, so the stalker is out of
        // view.
        Play.run("look 0.5 65.6 3990.5", "tick 10");
        assertTrue(stalker.distanceTo(player()) < 6, "it moved while unwatched");
    }

    // Job 8: witnesses, the soul eater and the Pale Man appear where the commands say and act as their classes say.
    @Test
    void creaturesSpawnAndAct() {
        goTo(0, 5000);
        assertTrue(Play.run("/calsavan witness twin").contains("[chat] 👁👁 Witness (Twin) spawned — two eyes this time."));
        // The twin is one entity; the reply's "two eyes" does not mean two entities.
        assertEquals(1, near(WitnessEntity.class).size());
        goTo(0, 5500);
        assertTrue(Play.run("/calsavan witness crowd").contains("[chat] 👁👁👁 The Crowd spawned — they surround you."));
        assertTrue(near(WitnessEntity.class).size() >= 3);

        goTo(0, 6000);
        assertTrue(Play.run("/calsavan souleater").contains("[chat] 💀 Soul Eater spawned 10 blocks ahead — run."));
        SoulEaterEntity eater = one(SoulEaterEntity.class);
        // Within a block of the ten blocks that the reply names.
        assertEquals(10.0, eater.distanceTo(player()), 1.0);
        Play.run("tick 60");
        assertTrue(eater.distanceTo(player()) < 8, "the soul eater stalks toward the player");

        goTo(0, 6500);
        assertTrue(Play.run("/calsavan paleman stare").contains("[chat] 👻 Pale Man spawned (stare mode) 12 blocks away."));
        PaleManEntity staring = one(PaleManEntity.class);
        double x = staring.getX(), z = staring.getZ();
        Play.run("tick 40");
        // In stare mode the exact x and z stay the same after 40 ticks.
        assertEquals(x, staring.getX());
        assertEquals(z, staring.getZ());
        goTo(0, 7000);
        assertTrue(Play.run("/calsavan paleman").contains("[chat] 👻 Pale Man spawned (chase mode) 12 blocks away."));
        PaleManEntity chasing = one(PaleManEntity.class);
        Play.run("tick 60");
        assertTrue(chasing.distanceTo(player()) < 6, "the Pale Man chases");
    }

    // Job 9: the story commands, /calsavan-choose, and the failures the code writes.
    @Test
    void storyCommands() {
        // Starts from a known stage, because other tests leave theirs behind.
        Play.run("/calsavan story reset");
        String out = Play.run("/calsavan story status", "/calsavan story list");
        assertTrue(out.contains("[chat] Story stage: 0 — Denial"), out);
        // The ► mark picks out the current stage, and the other stages are indented.
        assertTrue(out.contains("[chat] ► 0: Denial — ") && out.contains("[chat]   7: Resolved — "), out);
        assertTrue(Play.run("/calsavan story next").contains("[chat] → 1: Intrusion — "));
        assertTrue(Play.run("/calsavan story prev").contains("[chat] ← 0: Denial — "));
        assertTrue(Play.run("/calsavan story stage 3").contains("[chat] Stage set to Defiance"));
        assertEquals(StoryStage.DEFIANCE, StoryProgressManager.getStage(player()));
        out = Play.run("/calsavan story goto nowhere");
        assertTrue(out.contains("[chat] Unknown stage 'NOWHERE'. Valid: denial, intrusion, descent, defiance, unraveling, "
            + "despair, revelation, resolved"), out);
        assertEquals(StoryStage.DEFIANCE, StoryProgressManager.getStage(player()));

        assertTrue(Play.run("/calsavan story journal").contains("[chat] Journal added."));
        assertTrue(player().getInventory().items.stream().anyMatch(StoryJournalHandler::isJournal));
        // At Defiance, stage 3, choosing is refused.
        assertTrue(Play.run("/calsavan story choose rest").contains("[chat] It is not yet your time to choose."));
        assertTrue(Play.run("/calsavan story goto revelation").contains("[chat] Jumped to 6: Revelation"));
        // At Revelation, choosing asks for the Crystal, which /calsavan story crystal then
        // supplies.
        assertTrue(Play.run("/calsavan story choose fight").contains("[chat] You no longer have the Crystal."));
        assertTrue(Play.run("/calsavan story crystal").contains("A crystal materializes where the dragon fell."));
        assertTrue(player().getInventory().items.stream().anyMatch(s -> s.is(CalsavanMod.CRYSTAL_OF_RESOLVE.get())));

        // A reset is refused before the story is resolved, and cancel answers on the action bar
        // either way.
        assertTrue(Play.run("/calsavan-choose reset-confirm").contains("[chat] You have not yet resolved your story."));
        assertTrue(Play.run("/calsavan-choose reset-cancel").contains("[actionbar] Your resolution holds."));
        Play.run("/calsavan story goto resolved");
        // At Resolved, a choice counts as already made.
        assertTrue(Play.run("/calsavan-choose fight").contains("[chat] You have already chosen."));
        out = Play.run("/calsavan-choose reset-confirm");
        assertTrue(out.contains("[chat] — The crystal dims. —") && out.contains("[chat] It begins again."), out);
        // Confirming the reset at Resolved sends the story back to the first stage.
        assertEquals(StoryStage.DENIAL, StoryProgressManager.getStage(player()));
    }
}
