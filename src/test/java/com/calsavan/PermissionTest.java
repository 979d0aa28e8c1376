/*
 * Starts the game at permission level 0 and checks, through console output, that /calsavan
 * commands are refused while /willpower and /calsavan-choose still run and answer the player.
 */
package com.calsavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsavan.horror.WillpowerManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 9: a player below permission level 2 is refused /calsavan but may run /willpower and /calsavan-choose.
class PermissionTest {

    @BeforeAll
    static void start() {
        Play.start("--permission", "0");
    }

    @Test
    void calsavanIsRefusedBelowLevelTwo() {
        String out = Play.run("/calsavan willpower set 10", "/calsavan story stage 6");
        // Splitting with limit -1 and subtracting one counts every occurrence, even one at the
        // very end of the text, so exactly one error per typed command is expected.
        assertEquals(2, out.split("\\[chat\\] Unknown or incomplete command, see below for error", -1).length - 1, out);
        assertTrue(out.contains("[chat] calsavan willpower set 10<--[HERE]"), out);
        // Willpower still reads 90, not 10, so the refused set command changed nothing.
        assertEquals(90f, WillpowerManager.getWillpower(Play.game.player()));
    }

    @Test
    void willpowerAndChooseAreAllowed() {
        assertTrue(Play.run("/willpower").contains("[actionbar] ☽ █████████░ 90/100 — "));
        String out = Play.run("/calsavan-choose fight", "/calsavan-choose rest", "/calsavan-choose reset-confirm",
            "/calsavan-choose reset-cancel");
        // Of the four choose options, two are turned away as not yet due, and the other two report
        // the unresolved story and that the resolution holds.
        assertEquals(2, out.split("\\[chat\\] It is not yet your time to choose\\.", -1).length - 1, out);
        assertTrue(out.contains("[chat] You have not yet resolved your story."), out);
        assertTrue(out.contains("[actionbar] Your resolution holds."), out);
    }
}
