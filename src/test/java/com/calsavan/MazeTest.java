/*
 * Drives the three maze flows end to end through Play commands, with config values loaded before
 * the world starts and 6000 ticks already run. Each test sets willpower to 0 to pull the player
 * in, scans the blocks around the player with find to locate the puzzle pieces, then breaks, uses,
 * teleports and sneaks through Play.run and asserts on the returned output and on the level. The
 * helpers beside and at turn a found position into a place to stand and into command coordinates.
 * The tests share the single player and world, so each relies on where the one before left the
 * player.
 */
package com.calsavan;

import static com.calsavan.Play.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calsavan.horror.EndMaze;
import com.calsavan.horror.MazeStalkerEntity;
import com.calsavan.horror.SoulEaterEntity;
import com.calsavan.horror.WillpowerManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Jobs 21-23: the Shadow, Nether and End mazes, entered from the start, escaped by the player's verbs.
// In order: the first return from the Nether leads into the Memory (job 29), so the Shadow Maze comes first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MazeTest {

    /**
     * Runs once for the class; the timer of 30 s, which is 600 ticks, is why the tests below tick
     * 590 and then 10.
     */
    @BeforeAll
    static void start() {
        // Shorter maze timers and gentler hunters through the config file, as a player would set them.
        Play.startWithConfig("""
            [shadowMaze]
            escapeBuffs = false
            [netherMaze]
            timer = 30
            soulEaterCooldown = 200
            escapeBuffDuration = 30
            [endMaze]
            timer = 30
            hollowCooldown = 200
            """);
        // The hunters wait out the first five minutes of a world; random events stay off.
        Play.run("/gamerule doHorrorEvents false", "/gamerule doBloodMoons false", "tick 6000");
    }

    // Positions of a block within r of the player, read back from the level.
    private static List<BlockPos> find(Block block, int r, int dy) {
        // Scans a box of (2r+1) by (2dy+1) by (2r+1) around the player; r = 25, dy = 6 gives 51 x
        // 13 x 51 = 33813 positions.
        List<BlockPos> found = new ArrayList<>();
        Level level = player().level();
        BlockPos at = player().blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-r, -dy, -r), at.offset(r, dy, r))) {
            // betweenClosed yields one reused mutable position, so each match is stored as an
            // immutable copy.
            if (level.getBlockState(pos).is(block)) found.add(pos.immutable());
        }
        return found;
    }

    // The open block beside a wall-mounted button or block, where the player stands to reach it.
    private static BlockPos beside(BlockPos p) {
        // Checks the four horizontal sides in this fixed order and returns the first air block; if
        // all four are solid it falls back to the block above.
        for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            if (player().level().getBlockState(p.relative(d)).isAir()) return p.relative(d);
        }
        return p.above();
    }

    /**
     * Formats a position as "x y z" for the tp, use and break commands.
     */
    private static String at(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    @Test
    @Order(1)
    void shadowMazeIsBuiltWatchedAndEscapedByTheButton() {
        Level level = player().level();
        BlockPos home = player().blockPosition();
        // Snapshot of a 53 x 9 x 53 box (x and z within 26 of home, y from -61 to -53), compared
        // block by block after the escape.
        Map<BlockPos, BlockState> before = new HashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(home.getX() - 26, -61, home.getZ() - 26),
                new BlockPos(home.getX() + 26, -53, home.getZ() + 26))) {
            before.put(pos.immutable(), level.getBlockState(pos));
        }

        // Zero willpower starts the Shadow Maze; two ticks let it be built and the player moved.
        String out = Play.run("/calsavan willpower set 0", "tick 2");
        assertTrue(out.contains("The shadows close in. You can't escape."), out);
        assertTrue(out.contains("Something drags you into the dark. Find the way out."), out);
        assertTrue(player().getY() < -50, "the player is in the maze below the world");
        assertFalse(find(Blocks.BEDROCK, 25, 6).isEmpty(), "bedrock shell");
        assertTrue(find(Blocks.POLISHED_BLACKSTONE, 25, 6).size() > 1000, "blackstone walls");
        assertFalse(find(Blocks.SOUL_TORCH, 25, 6).isEmpty(), "soul torches");
        List<BlockPos> buttons = find(Blocks.POLISHED_BLACKSTONE_BUTTON, 25, 6);
        assertEquals(1, buttons.size(), "one escape button");
        BlockPos button = buttons.get(0);
        // Manhattan distance from the player's start to the single button must be at least 15.
        assertTrue(button.distManhattan(player().blockPosition()) >= 15, "the button is at a far dead end");

        // The stalker freezes while watched, and comes on when the player looks away.
        MazeStalkerEntity stalker = level.getEntitiesOfClass(MazeStalkerEntity.class,
            player().getBoundingBox().inflate(60)).get(0);
        Vec3 s = stalker.position();
        double toCentre = player().getX() < s.x ? -3 : 3; // in the stalker's open room
        // The player is placed 3 blocks along x from the stalker and looks at a point 1 block
        // above its feet; 10 ticks let that settle.
        Play.run(String.format("/tp %.1f %.1f %.1f", s.x + toCentre, s.y, s.z), String.format("look %.1f %.1f %.1f", s.x, s.y + 1, s.z), "tick 10");
        // Position is read again after the settling ticks, so only movement while watched is
        // measured.
        s = stalker.position();
        Play.run("tick 20");
        assertTrue(stalker.position().distanceTo(s) < 0.01, "a watched stalker stays still");
        float health = player().getHealth();
        // The target lies past the player on the far side from the stalker: with toCentre = 3 the
        // player stands at s.x+3 and looks toward s.x+24, putting the stalker behind them.
        out = Play.run(String.format("look %.1f %.1f %.1f", s.x + 8 * toCentre, s.y + 1, s.z));
        // Polls one tick at a time for up to 40 ticks, accumulating output and stopping as soon as
        // the hit message appears.
        for (int i = 0; i < 40 && !out.contains("IT GOT YOU."); i++) out += Play.run("tick 1");
        assertTrue(out.contains("IT GOT YOU."), out);
        // The hit must take exactly 8 health, within 0.01.
        assertEquals(health - 8, player().getHealth(), 0.01, "the stalker's hit");

        // Pressing the button: out of the maze, rewarded, the level as it was.
        out = Play.run("/tp " + at(beside(button)), "use " + at(button), "tick 1");
        assertTrue(out.contains("You escaped. The light returns."), out);
        assertTrue(player().getY() > 60, "back on the surface");
        assertTrue(WillpowerManager.getWillpower(player()) >= 35f);
        assertFalse(player().hasEffect(MobEffects.DAMAGE_BOOST), "shadowMaze.escapeBuffs = false");
        // Every block in the earlier snapshot must be back to its recorded state.
        before.forEach((pos, state) -> assertEquals(state, level.getBlockState(pos), "restored at " + pos));
    }

    @Test
    @Order(2)
    void netherMazeIsEscapedBySoulsAndAltarAndEndsWithTheTimer() {
        String out = Play.run("dim minecraft:the_nether", "/calsavan willpower set 0", "tick 2");
        assertTrue(out.contains("The Nether knows your fear..."), out);
        assertTrue(out.contains("[Find and break 4 soul sand blocks, then light the altar]"), out);
        // The four fragments must all lie within 21 blocks horizontally and 3 vertically.
        List<BlockPos> souls = find(Blocks.SOUL_SAND, 21, 3);
        assertEquals(4, souls.size(), "four soul sand fragments");
        BlockPos altar = find(Blocks.SOUL_CAMPFIRE, 3, 1).get(0);
        assertFalse(player().level().getBlockState(altar).getValue(CampfireBlock.LIT));

        for (int i = 0; i < 4; i++) {
            out = Play.run("break " + at(souls.get(i)), "tick 1");
            // Breaks 1 to 3 report "Soul collected (n/4)"; the fourth reports that all souls are
            // collected.
            assertTrue(out.contains(i < 3 ? "Soul collected (" + (i + 1) + "/4)" : "All souls collected. The altar awaits..."), out);
        }
        assertTrue(player().level().getBlockState(altar).getValue(CampfireBlock.LIT), "the altar lights");
        // The Soul Eater tears a soul away: its soul sand comes back, so all four can still be had.
        SoulEaterEntity eater = player().level().getEntitiesOfClass(SoulEaterEntity.class,
            player().getBoundingBox().inflate(60)).get(0);
        out = Play.run(String.format("/tp %.1f %.1f %.1f", eater.getX(), eater.getY(), eater.getZ()));
        // Standing on the Soul Eater, polls up to 100 ticks for it to take a soul.
        for (int i = 0; i < 100 && !out.contains("A soul was torn from you!"); i++) out += Play.run("tick 1");
        assertTrue(out.contains("A soul was torn from you! (3/4)"), out);
        // The soul sand at the first broken position is back, so the count drops to 3/4 and one
        // more break restores 4/4.
        assertTrue(player().level().getBlockState(souls.get(0)).is(Blocks.SOUL_SAND), "the stolen soul returns");
        out = Play.run("break " + at(souls.get(0)), "tick 1");
        assertTrue(out.contains("All souls collected. The altar awaits..."), out);
        out = Play.run("tick 1");
        // A tick beside a lit altar without sneaking must not release the player.
        assertFalse(out.contains("The flames release you."), "standing is not enough");
        // The release needs sneaking beside the altar; sneak is switched off again so later steps
        // start standing.
        out = Play.run("/tp " + at(beside(altar)), "sneak on", "tick 1", "sneak off");
        assertTrue(out.contains("The flames release you. You survived the Nether's trial."), out);
        assertTrue(WillpowerManager.getWillpower(player()) >= 30f);
        // the Nether maze's own escape buffs (netherMaze.escapeBuffDuration = 30 s), not the Shadow Maze's
        assertNotNull(player().getEffect(MobEffects.FIRE_RESISTANCE));
        // 30 s is 600 ticks, so the Fire Resistance left can be at most 600.
        assertTrue(player().getEffect(MobEffects.FIRE_RESISTANCE).getDuration() <= 600);

        // A Soul Eater that reaches the player drags them in; the timer then casts them out.
        BlockPos taken = player().blockPosition();
        // With willpower at 80, the drag comes from the Soul Eater rather than from low willpower;
        // polls up to 300 ticks.
        out = Play.run("/calsavan willpower set 80", "/calsavan souleater");
        for (int i = 0; i < 300 && !out.contains("drags you into the abyss"); i++) out += Play.run("tick 1");
        assertTrue(out.contains("The Soul Eater drags you into the abyss..."), out);
        assertTrue(out.contains("The Nether swallows you whole."), out);
        out = Play.run("tick 590"); // netherMaze.timer = 30 s
        assertFalse(out.contains("THE NETHER CONSUMES YOU."), out);
        out = Play.run("tick 10");
        // 590 + 10 = 600 ticks: the message must come in the last 10 ticks and not before.
        assertTrue(out.contains("THE NETHER CONSUMES YOU."), out);
        assertFalse(out.contains("The flames release you."), "no reward for running out of time");
        // The timeout puts the player one block above the recorded position.
        assertEquals(taken.above(), player().blockPosition(), "back a block above where it was taken");
    }

    @Test
    @Order(3)
    void endMazeIsEscapedByTheRodsAndBeaconAndEndsWithTheTimer() {
        String out = Play.run("dim minecraft:the_end", "/calsavan willpower set 0", "tick 2");
        assertTrue(out.contains("The void fractures around you..."), out);
        assertTrue(out.contains("Reality shatters. You are sealed in glass."), out);
        // Exactly five end rods within 18 blocks horizontally and 3 vertically.
        List<BlockPos> rods = find(Blocks.END_ROD, 18, 3);
        assertEquals(5, rods.size(), "five end rod beacons");
        BlockPos exit = find(Blocks.PURPUR_PILLAR, 3, 1).get(0);

        for (int i = 0; i < 5; i++) {
            out = Play.run("break " + at(rods.get(i)), "tick 1");
            // Breaks 1 to 4 report "Beacon silenced (n/5)"; the fifth reports that all are
            // silenced.
            assertTrue(out.contains(i < 4 ? "Beacon silenced (" + (i + 1) + "/5)" : "All beacons silenced. The prison weakens..."), out);
        }
        // The beacon appears on the block directly above the purpur pillar found near the player.
        assertTrue(player().level().getBlockState(exit.above()).is(Blocks.BEACON), "the beacon pillar rises");
        out = Play.run("/tp " + at(beside(exit)), "sneak on", "tick 1", "sneak off");
        assertTrue(out.contains("The glass shatters. Reality reassembles."), out);
        assertTrue(WillpowerManager.getWillpower(player()) >= 35f);

        // Caught again at zero willpower, the player who breaks nothing is cast out when the timer ends.
        out = Play.run("/calsavan willpower set 0");
        // Zero willpower again; polls up to 60 ticks for the maze to be re-entered.
        for (int i = 0; i < 60 && !out.contains("Reality shatters."); i++) out += Play.run("tick 1");
        assertTrue(out.contains("Reality shatters."), out);
        out = Play.run("tick 590"); // endMaze.timer = 30 s
        assertFalse(out.contains("THE VOID CLAIMS YOU."), out);
        // Same 590 + 10 = 600 tick split as the Nether timer, checking that the end message comes
        // in the final 10 ticks.
        out = Play.run("tick 10");
        assertTrue(out.contains("THE VOID CLAIMS YOU."), out);
        assertFalse(out.contains("The glass shatters."), "no reward for running out of time");
        // After the timeout the player no longer counts as inside the End maze.
        assertFalse(EndMaze.isInMaze(player()), "cast out");
    }
}
