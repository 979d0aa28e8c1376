package com.calsavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsavan.client.AnsweringMachineScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 29: the first return from the Nether takes the player into the Memory house.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MemoryTest {
    // the note blocks 0-8, as offsets from the house's origin (MemoryDimension.onRightClick)
    static final int[][] NOTES = {{15, 1, 3}, {2, 1, 5}, {17, 1, 12}, {1, 1, 11}, {16, 1, 12}, {8, 1, 8},
        {15, 8, 2}, {4, 7, 2}, {8, 7, 3}};
    static BlockPos origin;

    @BeforeAll
    static void start() {
        Play.start();
        // Random events, blood moons and willpower drain are off so nothing unasked prints into or
        // changes what the steps check.
        Play.run("/gamerule doHorrorEvents false", "/gamerule doBloodMoons false", "/gamerule doWillpowerDrain false");
    }

    static ServerPlayer p() {
        return Play.game.player();
    }

    static CompoundTag persisted() {
        // A missing compound comes back empty, so an unset key reads as false.
        return p().getPersistentData().getCompound("PlayerPersisted");
    }

    static String use(int[] at) {
        BlockPos pos = origin.offset(at[0], at[1], at[2]);
        return Play.run("use " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    @Test
    @Order(1)
    void firstReturnFromTheNetherOpensTheHouse() {
        // The two ticks after each dimension change let the server finish the move before the next
        // line.
        String out = Play.run("dim minecraft:the_nether", "tick 2", "dim minecraft:overworld", "tick 2");
        assertTrue(out.contains("you came back."), out);
        assertEquals(ModDimensions.THE_MEMORY, p().level().dimension());
        // the player stands in the house, 9.5 blocks east of its origin, facing the front door
        origin = new BlockPos(p().getBlockX() - 9, 63, p().getBlockZ() - 2);
        Level memory = p().level();
        assertTrue(memory.getBlockState(origin.offset(9, 1, 0)).is(Blocks.OAK_DOOR));
        assertTrue(memory.getBlockState(origin.offset(9, 1, 9)).is(Blocks.IRON_DOOR));
        assertTrue(memory.getBlockState(origin.offset(18, 1, 6)).is(Blocks.NOTE_BLOCK));
        assertTrue(memory.getBlockState(origin.offset(15, 1, 3)).is(Blocks.LECTERN));

        // the alcove stays locked, its lectern silent, and the house's blocks can't be broken
        out = use(new int[] {9, 1, 9}) + use(new int[] {9, 1, 12});
        assertTrue(out.contains("[actionbar] Locked. Something holds it shut."), out);
        assertFalse(out.contains("[screen]"), out);
        BlockPos wall = origin.offset(0, 1, 1);
        Play.run("break " + wall.getX() + " " + wall.getY() + " " + wall.getZ());
        assertTrue(memory.getBlockState(wall).is(Blocks.OAK_PLANKS));

        // reading notes 0-8 unlocks the iron door; note 10 is then readable
        for (int i = 0; i < NOTES.length; i++) {
            // out is overwritten each pass, so after the loop it holds only the ninth note's
            // output, where the click must appear.
            out = use(NOTES[i]);
            assertTrue(out.contains("[screen] MemoryNoteScreen opened"), "note " + i + ": " + out);
            // Each note screen is closed before the next block is used.
            Play.run("key escape");
        }
        assertTrue(out.contains("Somewhere downstairs, something clicks."), out);
        use(new int[] {9, 1, 9});
        assertTrue(memory.getBlockState(origin.offset(9, 1, 9)).getValue(BlockStateProperties.OPEN));
        assertTrue(use(new int[] {9, 1, 12}).contains("[screen] MemoryNoteScreen opened"));
        Play.run("key escape");

        // the front door asks; "Stay" keeps the player, "Leave" returns them where they came from
        out = use(new int[] {9, 1, 0});
        assertTrue(out.contains("[screen] MemoryDoorScreen opened"), out);
        Play.run("click Stay");
        assertEquals(ModDimensions.THE_MEMORY, p().level().dimension());
        // Stay closed the screen, so the door is used again to reopen it.
        use(new int[] {9, 1, 0});
        Play.run("click Leave", "tick 1");
        assertEquals(Level.OVERWORLD, p().level().dimension());
        assertTrue(persisted().getBoolean("calsavan_memory_visited"));
        // the Memory comes only once
        Play.run("dim minecraft:the_nether", "tick 2", "dim minecraft:overworld", "tick 2");
        assertEquals(Level.OVERWORLD, p().level().dimension());
    }

    @Test
    @Order(2)
    void theAnsweringMachinePlaysItsMessage() {
        // The dim command enters the house directly, past the visited flag.
        Play.run("dim calsavan:the_memory", "tick 1");
        assertEquals(ModDimensions.THE_MEMORY, p().level().dimension());
        String out = use(new int[] {18, 1, 6});
        assertTrue(out.contains("[screen] AnsweringMachineScreen opened"), out);
        assertTrue(Play.game.minecraft().screen instanceof AnsweringMachineScreen);
        // ten lines, two seconds each; only the last sends the played payload
        Play.run("tick 380");
        assertFalse(persisted().getBoolean("calsavan_memory_machine_played"));
        Play.run("tick 20");
        assertTrue(persisted().getBoolean("calsavan_memory_machine_played"));
        // a click anywhere closes it once the message has ended
        out = Play.run("clickat 10 10");
        assertTrue(out.contains("[screen] AnsweringMachineScreen closed"), out);
    }

    @Test
    @Order(3)
    void loggingInInsideTheMemoryEjects() {
        Play.run("dim calsavan:the_memory", "tick 1");
        assertEquals(ModDimensions.THE_MEMORY, p().level().dimension());
        Play.run("relog", "tick 1");
        assertEquals(Level.OVERWORLD, p().level().dimension());
    }
}
