/*
 * Drives the story from start to finish through one game started for the whole class. Typed
 * commands and simulated input advance stages, answer moral choices and reach both endings.
 * Assertions read the console output, the server's story and choice data, and the client's copy of
 * the stage. The tests share that game and run by their @Order values, 0 first, so each begins
 * with fresh() to put the player, the story and the open screen back to a known state. Helpers
 * find written books and named items in the inventory, click screen options, and throw an item and
 * walk onto it so a pickup can raise a choice.
 */
package com.calsavan;

import static com.calsavan.Play.clientStage;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import com.calsavan.client.EndingScreen;
import com.calsavan.client.MoralChoiceScreen;
import com.calsavan.story.MoralChoiceId;
import com.calsavan.story.PlayerChoiceData;
import com.calsavan.story.StoryJournalHandler;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Jobs 24-28: the story's stages, the journal and letters, moral choices, the final choice, beginning again.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryTest {

    @BeforeAll
    static void start() {
        // Starts without the permission argument the permission test passes, since every test here
        // relies on /calsavan commands.
        Play.start();
        // Random horror events, blood moons and the willpower drain are switched off once for the
        // class, so willpower and console output change only through what each test types.
        Play.run("/gamerule doHorrorEvents false", "/gamerule doBloodMoons false", "/gamerule doWillpowerDrain false");
    }

    /**
     * Fetched from the game on every call instead of being kept in a field, because respawning in
     * the resting test puts a new ServerPlayer in place of the old one.
     */
    static ServerPlayer p() {
        return Play.game.player();
    }

    /**
     * Reads the stage from the server's story data; clientStage() checks the client's copy
     * separately.
     */
    static StoryStage stage() {
        return StoryProgressManager.getStage(p());
    }

    static UUID id() {
        return p().getUUID();
    }

    /** Back in the overworld at spawn by day, the story reset, willpower 90, nothing open. */
    static void fresh() {
        // The dim command is sent only when needed, because tests that leave for the Nether, the
        // End or the reflection realm would otherwise start the next test there.
        if (p().level().dimension() != Level.OVERWORLD) {
            Play.run("dim minecraft:overworld");
        }
        // Closing any screen left by the previous test keeps a stray MoralChoiceScreen or
        // EndingScreen from taking the next click or hiding a new screen-opened line.
        Play.game.minecraft().setScreen(null);
        // Survival comes first because the fighting and resting tests switch to creative; the
        // story reset then puts the stage back to Denial.
        Play.run("/gamemode survival", "/calsavan story reset");
        // creatures that come on their own (a stalker, the Pale Man after carried gold) would ask these at random moments
        PlayerChoiceData.markFired(id(), MoralChoiceId.BASE_BREACHED);
        PlayerChoiceData.markFired(id(), MoralChoiceId.HORROR_DAMAGED);
        // Time 1000 is morning, so no dusk or night trigger fires; sneak off releases a crouch
        // left by the resting or reset test, and one tick lets the server apply all of it.
        Play.run("/calsavan willpower set 90", "/time set 1000", "/tp 0.5 64 0.5", "sneak off", "tick 1");
    }

    /** The pages of the written book with that name in the inventory ("" if there is none). */
    static String book(String name) {
        // Searches the slots in order and returns the first written book whose display name
        // matches, with a --- line between pages so text from several pages can be checked at
        // once.
        Inventory inv = p().getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.WRITTEN_BOOK) && s.getHoverName().getString().equals(name)) {
                return s.get(DataComponents.WRITTEN_BOOK_CONTENT).pages().stream()
                    .map(page -> page.raw().getString()).collect(Collectors.joining("\n---\n"));
            }
        }
        return "";
    }

    /**
     * Compares only the display name, so any kind of item counts, such as the crystal or the
     * keepsakes given at an ending.
     */
    static boolean holdsItemNamed(String name) {
        Inventory inv = p().getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getHoverName().getString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks an option of the open MoralChoiceScreen: the label is that choice's, so it is the choice asked. */
    static void answer(String option) {
        String out = Play.run("click " + option);
        // Requiring the screen's own click line makes a label missing from the open screen fail
        // here, instead of leaving the choice unanswered.
        assertTrue(out.contains("[screen] click \"" + option + "\""), out);
    }

    /** Throws the stack in that inventory slot, waits out the pickup delay, walks onto it. */
    static String throwAndPickUp(int slot) {
        // The copy is taken before dropping because the throw empties the slot; it then tells the
        // thrown entity apart from other items on the ground.
        ItemStack thrown = p().getInventory().getItem(slot).copy();
        // Forty-five ticks outlast the 40-tick pickup delay a thrown item gets, so walking onto it
        // picks it up.
        Play.run("drop " + slot, "tick 45");
        // Only item entities within 8 blocks that match the copy's item and components are taken;
        // get(0) fails the test if the item landed farther away or is gone.
        ItemEntity item = p().level().getEntitiesOfClass(ItemEntity.class, p().getBoundingBox().inflate(8),
            e -> ItemStack.isSameItemSameComponents(e.getItem(), thrown)).get(0);
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, which the
        // /tp parser needs; the two ticks let the pickup and the choice it raises happen.
        return Play.run(String.format(Locale.ROOT, "/tp %.2f %.2f %.2f", item.getX(), item.getY(), item.getZ()),
            "tick 2");
    }

    @Test
    @Order(1)
    void theStageAdvancesByNightDepthNetherIngotEndAndDragon() throws ReflectiveOperationException {
        fresh();
        // Time 14000 is night, the trigger that moves Denial to Intrusion; two ticks let the
        // server check it and send the new stage to the client.
        String out = Play.run("/time set 14000", "tick 2");
        assertTrue(out.contains("[chat] — Intrusion —\n[chat] It followed me inside."), out);
        assertEquals(StoryStage.INTRUSION, stage());
        // The client holds the stage as its index in the story order, here 1, so the sync is
        // checked as well as the server's value.
        assertEquals(1, clientStage());
        // Each following line gives one trigger: y 20 underground for Descent, the Nether for
        // Defiance, crafting the ingot for Unraveling, and the End for Despair.
        assertTrue(Play.run("/tp 0.5 20 0.5", "tick 2").contains("— Descent —"));
        assertTrue(Play.run("dim minecraft:the_nether", "tick 2").contains("— Defiance —"));
        assertTrue(Play.run("craft calsavan:goldimite_ingot").contains("— Unraveling —"));
        assertTrue(Play.run("dim minecraft:the_end", "tick 2").contains("— Despair —"));
        assertEquals(5, clientStage());
        // the dragon, beaten by the player's sword, gives the crystal
        Play.run("summon minecraft:ender_dragon", "hold calsavan:goldimite_sword");
        out = "";
        // At most 30 rounds of one hit and 11 ticks, stopping as soon as the stage is Revelation;
        // the bound keeps a dragon that never dies from hanging the test, and the assertion below
        // then reports it.
        for (int i = 0; i < 30 && stage() != StoryStage.REVELATION; i++) {
            out += Play.run("attack", "tick 11");
        }
        assertEquals(StoryStage.REVELATION, stage());
        assertTrue(out.contains("A crystal materializes where the dragon fell."), out);
        assertTrue(holdsItemNamed("Crystal of Resolve"));
        // Revelation is index 6 on the client.
        assertEquals(6, clientStage());
    }

    @Test
    @Order(2)
    void stagesKeepTheirOrder() {
        fresh();
        // the End before Unraveling and the ingot before Defiance move nothing
        Play.run("dim minecraft:the_end", "tick 2", "craft calsavan:goldimite_ingot", "dim minecraft:overworld");
        // Each trigger counts only from the stage just before it, so at Denial the End and the
        // ingot leave the stage where it was.
        assertEquals(StoryStage.DENIAL, stage());
        // one full day in Defiance unravels; no later trigger goes back
        Play.run("/calsavan story stage 3", "tick 24000");
        assertEquals(StoryStage.DEFIANCE, stage());
        assertTrue(Play.run("tick 2").contains("— Unraveling —"));
        // Depth and night, the triggers of Descent and Intrusion, are replayed here and must not
        // move the stage back.
        Play.run("/tp 0.5 20 0.5", "tick 2", "/time set 14000", "tick 2", "/tp 0.5 64 0.5");
        assertEquals(StoryStage.UNRAVELING, stage());
        // aftercare: a day after the story resolves
        Play.run("/calsavan story stage 7", "tick 23990");
        String out = Play.run("tick 20");
        assertTrue(out.contains("[chat] the day after."), out);
    }

    @Test
    @Order(0)
    void theJournalAndTheUnsentLettersFollowTheStory() {
        fresh();
        String journal = book("Journal of a Quiet Mind");
        // Right after the reset the journal holds the Denial entry dated day one; after the night
        // it holds Intrusion, still on day one because no day has passed.
        assertTrue(journal.contains("— Denial —") && journal.contains("day one."), journal);
        Play.run("/time set 14000", "tick 2");
        journal = book("Journal of a Quiet Mind");
        assertTrue(journal.contains("— Intrusion —") && journal.contains("day one."), journal);
        // The letters book is present from the start with its first letter.
        assertTrue(book("Unsent Letters").contains("i keep almost\ncalling you."), book("Unsent Letters"));
        // willpower turning uneasy late at night unlocks two letters
        assertFalse(book("Unsent Letters").contains("it's really late."));
        // 19000 is late at night and 60 is below 80; 25 ticks let the check run, after which both
        // letters are in the book.
        String out = Play.run("/time set 19000", "/calsavan willpower set 60", "tick 25");
        String letters = book("Unsent Letters");
        assertTrue(letters.contains("i started writing") && letters.contains("it's really late."), out + letters);
    }

    @Test
    @Order(4)
    void aMoralChoiceOpensAndItsAnswerIsRecorded() {
        fresh();
        // willpower below 80, then below 50: one choice at a time
        String out = Play.run("/calsavan willpower set 40", "tick 12");
        assertTrue(out.contains("[screen] MoralChoiceScreen opened"), out);
        assertFalse(Play.run("tick 30").contains("MoralChoiceScreen opened"));
        assertTrue(PlayerChoiceData.isPending(id()));
        // Answering marks the choice as fired and adds one to the first score.
        answer("Investigate. You need to know.");
        assertTrue(PlayerChoiceData.hasFired(id(), MoralChoiceId.WP_UNEASY));
        assertArrayEquals(new int[] {1, 0, 0}, PlayerChoiceData.getScores(id()));
        // Once the first is answered, the second threshold's choice opens within 12 ticks.
        out = Play.run("tick 12");
        assertTrue(out.contains("[screen] MoralChoiceScreen opened"), out);
        answer("You stop questioning. Real or not, it doesn't matter.");
        assertArrayEquals(new int[] {1, 1, 0}, PlayerChoiceData.getScores(id()));
        // a timed one (the first dusk) runs out after 200 ticks: counted as isolation
        Play.run("/calsavan willpower set 90", "/time set 12000", "tick 12");
        assertTrue(Play.game.minecraft().screen instanceof MoralChoiceScreen);
        // Left unanswered for 200 ticks, it closes itself and adds one to the third score.
        out = Play.run("tick 200");
        assertTrue(out.contains("[screen] MoralChoiceScreen closed"), out);
        assertArrayEquals(new int[] {1, 1, 1}, PlayerChoiceData.getScores(id()));
        // ties go to resolve; a choice never comes twice
        assertEquals(PlayerChoiceData.RESOLVE, PlayerChoiceData.getWinningTrait(id()));
        // The same dusk again opens nothing, because that choice is already marked fired.
        assertFalse(Play.run("/time set 12000", "tick 20").contains("MoralChoiceScreen opened"));
    }

    @Test
    @Order(5)
    void pickingUpABookOrAFlowerInTheDarkAndKillingAnAnimalAsk() {
        fresh();
        Inventory inv = p().getInventory();
        int journal = 0;
        // Walks the slots until it reaches the journal that the reset put in the inventory.
        while (!StoryJournalHandler.isJournal(inv.getItem(journal))) {
            journal++;
        }
        // Picking the journal up again raises the lore choice, and the book is back in the
        // inventory afterwards.
        String out = throwAndPickUp(journal);
        assertTrue(out.contains("[screen] MoralChoiceScreen opened"), out);
        assertFalse(book("Journal of a Quiet Mind").isEmpty());
        answer("You read every word.");
        assertTrue(PlayerChoiceData.hasFired(id(), MoralChoiceId.LORE_NOTE_FOUND));

        // dark by day (the night would bring the next stage's events): a roof over where the flower lands
        for (int x = -1; x <= 1; x++) {
            // Stones at y 66 over z 3 and z 4, for x from -1 to 1, shade the ground ahead of the
            // player standing at 0.5 64 0.5.
            Play.run("place minecraft:stone " + x + " 66 3", "place minecraft:stone " + x + " 66 4");
        }
        Play.run("hold minecraft:poppy");
        // inv.selected is the slot of the held poppy.
        out = throwAndPickUp(inv.selected);
        assertTrue(out.contains("[screen] MoralChoiceScreen opened"), out);
        answer("You walk past it.");
        assertTrue(PlayerChoiceData.hasFired(id(), MoralChoiceId.FLOWER_IN_DARK));

        // Killing a passive animal with the sword raises the third choice, and one tick is enough
        // for its screen to open.
        out = Play.run("summon minecraft:pig", "hold calsavan:goldimite_sword", "attack", "tick 1");
        assertTrue(out.contains("[screen] MoralChoiceScreen opened"), out);
        answer("You linger a moment before walking away.");
        assertTrue(PlayerChoiceData.hasFired(id(), MoralChoiceId.PASSIVE_KILL));
        // Each of the three answers adds to a different score, so they tie at one each and resolve
        // wins again.
        assertArrayEquals(new int[] {1, 1, 1}, PlayerChoiceData.getScores(id()));
        assertEquals(PlayerChoiceData.RESOLVE, PlayerChoiceData.getWinningTrait(id()));
    }

    @Test
    @Order(6)
    void restingEndsTheStoryWithTheEndingScreen() throws Exception {
        fresh();
        // the crystal is silent before Revelation
        String out = Play.run("hold calsavan:crystal_of_resolve", "use");
        assertTrue(out.contains("[actionbar] The crystal is cold and silent. It is not yet your time."), out);
        assertFalse(out.contains("[screen]"), out);
        // one isolation answer makes it the winning trait
        Play.run("/time set 12000", "tick 212", "/time set 1000");
        out = Play.run("/calsavan story stage 6", "hold calsavan:crystal_of_resolve", "use");
        assertTrue(out.contains("[screen] FinalChoiceScreen opened"), out);
        // Choosing Rest starts the ending; after 1010 ticks and then 40 more, the prompt to sneak
        // appears.
        Play.run("click Rest", "tick 1010");
        out = Play.run("tick 40");
        assertTrue(out.contains("[actionbar] [Sneak]  —  Take its hand"), out);
        // The stage stays at Revelation until the player sneaks; crouching for 115 ticks then
        // finishes the ending, grants the advancement and gives the keepsakes.
        assertEquals(StoryStage.REVELATION, stage());
        out = Play.run("sneak on", "tick 115");
        assertTrue(out.contains("— You let yourself be found. —"), out);
        assertTrue(out.contains("has made the advancement [Laid It Down]"), out);
        assertEquals(StoryStage.RESOLVED, stage());
        assertTrue(holdsItemNamed("What I Chose") && holdsItemNamed("A Quiet Crystal"));

        // the ending screen shows the winning trait's words and closes by its button
        assertTrue(out.contains("[screen] EndingScreen opened"), out);
        // The screen's private ending field is read by reflection and must hold ISOLATION, the
        // trait the timeout gave.
        Field ending = EndingScreen.class.getDeclaredField("ending");
        ending.setAccessible(true);
        assertEquals(PlayerChoiceData.ISOLATION, ending.getInt(Play.game.minecraft().screen));
        Play.run("tick 30");
        assertTrue(Play.run("click Close").contains("[screen] EndingScreen closed"));
        assertNull(Play.game.minecraft().screen);

        // the rest ending's speed comes back after a death (respawning clears every effect)
        String killed = Play.run("/gamemode creative", "/kill");
        // The kill message confirms the death before the respawn that shows the speed effect is
        // given again.
        assertTrue(killed.contains("[chat] Killed Dev"), killed);
        assertTrue(p().isDeadOrDying());
        Play.run("respawn", "tick 1");
        MobEffectInstance speed = p().getEffect(MobEffects.MOVEMENT_SPEED);
        // A duration over a million ticks tells the ending's lasting effect apart from an ordinary
        // timed one.
        assertTrue(speed != null && speed.getDuration() > 1_000_000, "respawn: " + speed);
    }

    @Test
    @Order(7)
    void fightingBeatsTheThreePhaseBossInTheReflectionRealm() {
        fresh();
        // in creative the boss's blows don't land: the fight is the player's attacks alone
        String out = Play.run("/gamemode creative", "/calsavan story stage 6", "hold calsavan:crystal_of_resolve", "use",
            "click Fight", "tick 5");
        // Fighting with the crystal raises it, shows the first boss bar, moves the player into the
        // reflection realm and uses up the crystal.
        assertTrue(out.contains("— You raise the Crystal. —"), out);
        assertTrue(out.contains("[bossbar] The Reflection shown to Dev"), out);
        assertEquals(ModDimensions.REFLECTION_REALM, p().level().dimension());
        assertFalse(holdsItemNamed("Crystal of Resolve"));
        Play.run("hold calsavan:goldimite_sword");
        StringBuilder fight = new StringBuilder();
        // Up to 200 rounds of one hit and 11 ticks, stopping once the stage is resolved; the three
        // boss bar names in the gathered output show that all three phases were reached.
        for (int i = 0; i < 200 && stage() != StoryStage.RESOLVED; i++) {
            fight.append(Play.run("attack", "tick 11"));
        }
        out = fight.toString();
        assertTrue(out.contains("[bossbar] Your Shadow shown to Dev"), out);
        assertTrue(out.contains("[bossbar] What You Could Have Been shown to Dev"), out);
        assertTrue(out.contains("— The reflection is gone. —"), out);
        assertTrue(out.contains("has made the advancement [Faced the Reflection]"), out);
        assertTrue(out.contains("[screen] EndingScreen opened"), out);
        assertEquals(StoryStage.RESOLVED, stage());
        assertTrue(holdsItemNamed("What I Faced") && holdsItemNamed("A Quiet Crystal"));
        // Esc closes the ending screen; the epilogue brings the player home
        assertTrue(Play.run("key escape").contains("[screen] EndingScreen closed"));
        out = Play.run("tick 1100");
        assertTrue(out.contains("— You find your way back. —"), out);
        assertEquals(Level.OVERWORLD, p().level().dimension());
        // After a relog the strength reward is still there, with a duration over a million ticks.
        Play.run("/gamemode survival", "relog", "tick 1");
        MobEffectInstance strength = p().getEffect(MobEffects.DAMAGE_BOOST);
        assertTrue(strength != null && strength.getDuration() > 1_000_000, String.valueOf(strength));
    }

    @Test
    @Order(8)
    void theCrystalBeginsAgainAfterResolution() {
        fresh();
        // Stage 7 is resolved, so a plain use only explains how to begin again.
        Play.run("/calsavan story stage 7", "hold calsavan:crystal_of_resolve");
        String out = Play.run("use");
        assertTrue(out.contains("[actionbar] You have already chosen.  (Sneak + right-click to begin again.)"), out);
        // Sneaking while using opens the confirmation; Stay closes it and keeps the story
        // resolved.
        out = Play.run("sneak on", "use");
        assertTrue(out.contains("[screen] ResetConfirmScreen opened"), out);
        Play.run("click Stay");
        assertEquals(StoryStage.RESOLVED, stage());
        // The crouch is still held, so this use opens the confirmation again; Begin Again sets the
        // stage back to Denial, takes the crystal and restarts the journal.
        out = Play.run("use", "click Begin Again");
        assertTrue(out.contains("[chat] It begins again."), out);
        assertEquals(StoryStage.DENIAL, stage());
        assertFalse(holdsItemNamed("Crystal of Resolve"));
        assertTrue(book("Journal of a Quiet Mind").contains("— Denial —"));
    }
}
