/*
 * Keeps each player's unlocked-letter flags and a broken-block counter inside the
 * "PlayerPersisted" compound of the player's persistent data, and turns those flags into one
 * written book. tryUnlockLetter sets a flag and then calls updateBookInInventory, which builds a
 * fresh book and swaps it into the first slot holding a tagged copy, or adds or drops it when
 * there is none. buildBook reads every flag in id order and renders each set one through letter,
 * which assembles styled lines with the page, line and style helpers.
 */
package com.calsavan.story;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Written book: "Unsent Letters" — letters the player writes but never sends.
 * Each story stage unlocks specific pages.
 */
public final class UnsentLettersHandler {

    private UnsentLettersHandler() {}

    /**
     * Flag keys are this prefix plus the letter id, so letter 5 is stored under
     * "calsavan_letter_5".
     */
    private static final String NBT_LETTER_PRE = "calsavan_letter_";
    private static final String NBT_BROKEN_COUNT = "calsavan_broken_count";
    /**
     * Valid ids run 0 to 12; letter has a case for each of them, and both the unlock check and the
     * book builder use this bound.
     */
    private static final int LETTER_COUNT = 13;

    /** Mark a letter as unlocked and refresh the book. */
    public static void tryUnlockLetter(ServerPlayer player, int letterId) {
        // Out-of-range ids such as -1 or 13 return without touching data or the book.
        if (letterId < 0 || letterId >= LETTER_COUNT) return;
        String flag = NBT_LETTER_PRE + letterId;
        CompoundTag data = player.getPersistentData();
        // If the compound is absent, getCompound returns a new detached tag, so the put below is
        // what attaches it to the player data.
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        // An already-set flag returns early, so repeated unlocks of the same id do not rebuild the
        // book.
        if (persisted.getBoolean(flag)) return;
        persisted.putBoolean(flag, true);
        data.put("PlayerPersisted", persisted);
        // The book is rebuilt from all flags, not just the new one, so its pages always match the
        // stored state.
        updateBookInInventory(player);
    }

    /** Increment the broken block counter. Returns new count. */
    public static int incrementBrokenCount(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        // A missing key reads as 0, so the first call stores and returns 1.
        int count = persisted.getInt(NBT_BROKEN_COUNT) + 1;
        persisted.putInt(NBT_BROKEN_COUNT, count);
        data.put("PlayerPersisted", persisted);
        return count;
    }

    public static void updateBookInInventory(ServerPlayer player) {
        // The book is built once before the scan; it either replaces the old copy or is given as a
        // new item.
        ItemStack newBook = buildBook(player);
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Only the first tagged book found is replaced; the return stops the scan, so other
            // copies stay as they were.
            if (isUnsentBook(stack)) {
                inv.setItem(i, newBook);
                return;
            }
        }
        // If the inventory cannot take the book, it is dropped into the world at the player
        // instead of being lost.
        if (!inv.add(newBook)) {
            player.drop(newBook, false);
        }
    }

    public static void cleanUp(UUID id) {}

    /**
     * Unlocks cumulatively for all stages up to the given one: DEFIANCE unlocks ids 1, 2 and 3.
     * Each id goes through tryUnlockLetter, so flags already set are skipped, and every newly set
     * flag triggers its own book rebuild.
     */
    public static void unlockLettersUpTo(ServerPlayer player, StoryStage stage) {
        if (stage.index >= StoryStage.INTRUSION.index) tryUnlockLetter(player, 1);
        if (stage.index >= StoryStage.DESCENT.index) tryUnlockLetter(player, 2);
        if (stage.index >= StoryStage.DEFIANCE.index) tryUnlockLetter(player, 3);
        if (stage.index >= StoryStage.UNRAVELING.index) tryUnlockLetter(player, 5);
        if (stage.index >= StoryStage.DESPAIR.index) tryUnlockLetter(player, 7);
        if (stage.index >= StoryStage.REVELATION.index) tryUnlockLetter(player, 10);
    }

    // -----------------------------------------------------------------------
    // Book builder
    // -----------------------------------------------------------------------

    private static boolean isUnsentBook(ItemStack stack) {
        // Only written books can match; any other item returns false before the custom data is
        // read.
        if (!stack.is(Items.WRITTEN_BOOK)) return false;
        // An item with no custom data falls back to the empty default, so the boolean reads false
        // instead of failing.
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return custom.getBoolean("calsavan_unsent_letters");
    }

    private static ItemStack buildBook(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");

        List<Filterable<Component>> pages = new ArrayList<>();
        // Pages follow id order, not unlock order: with flags 5 and 1 set, letter 1 is page one
        // and letter 5 is page two.
        for (int i = 0; i < LETTER_COUNT; i++) {
            if (persisted.getBoolean(NBT_LETTER_PRE + i)) {
                pages.add(letter(i));
            }
        }
        // With no flags set, the book still gets a single "(empty)" page instead of having no
        // pages.
        if (pages.isEmpty()) {
            pages.add(page(line("(empty)", italic())));
        }

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Uses the title "Unsent Letters", generation 0 and the unlocked pages; the final true
        // marks the pages as already resolved components.
        WrittenBookContent content = new WrittenBookContent(
            Filterable.passThrough("Unsent Letters"), "calsavan", 0,
            pages, true);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        CompoundTag tag = new CompoundTag();
        // This marker is what isUnsentBook checks, so later rebuilds find and replace this copy
        // instead of adding a second book.
        tag.putBoolean("calsavan_unsent_letters", true);
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        book.set(DataComponents.CUSTOM_NAME, Component.literal("Unsent Letters")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        return book;
    }

    private static Filterable<Component> letter(int id) {
        // Each id maps to exactly one page of styled lines; an empty line("") becomes a blank row
        // once page joins the lines with newlines.
        return switch (id) {
            case 0 -> page(
                line("hey,", italic()), line(""), line("i started writing", body()),
                line("this like four", body()), line("times already.", body()), line(""),
                line("i don't know", body()), line("what i want", body()), line("to say.", body()), line(""),
                line("i just miss you,", body()), line("i think.", body()), line(""),
                line("— me", italic()), line("(unsent)", italic()));
            case 1 -> page(
                line("hey,", italic()), line(""), line("i keep almost", body()),
                line("calling you.", body()), line(""), line("i pick up the", body()),
                line("phone and then", body()), line("i don't know", body()),
                line("what i'd say.", body()), line(""),
                line("how do you", italic()), line("start that", italic()),
                line("conversation?", italic()), line(""), line("(unsent)", italic()));
            case 2 -> page(
                line("i went somewhere", body()), line("today i probably", body()),
                line("shouldn't have.", body()), line(""),
                line("stayed longer", body()), line("than was good.", body()), line(""),
                line("i keep doing", italic()), line("that lately.", italic()), line(""),
                line("you'd tell me", body()), line("to be careful.", body()),
                line("you'd be right.", body()), line(""), line("(unsent)", italic()));
            // The crossed lines render struck through, with an unstruck line after each pair, so
            // what was written and then taken back stays visible on the page.
            case 3 -> page(
                line("hi mum,", italic()), line(""), line("i've been okay.", body()), line(""),
                line("i've been really", crossed()), line("struggling.", crossed()), line(""),
                line("everything's fine.", body()), line(""),
                line("i'm not sure", crossed()), line("it is.", crossed()), line(""),
                line("don't worry", italic()), line("about me.", italic()), line(""),
                line("— me", italic()), line("(unsent)", italic()));
            case 4 -> page(
                line("i've been trying", body()), line("to write this", body()),
                line("for weeks.", body()), line(""),
                line("i'm not okay.", crossed()), line("i really need", crossed()),
                line("you right now.", crossed()), line(""),
                line("i'm fine, don't", body()), line("worry about it.", body()), line(""),
                line("i don't know", italic()), line("how to ask.", italic()), line(""),
                line("— me", italic()), line("(unsent)", italic()));
            case 5 -> page(
                line("hey,", italic()), line(""), line("i thought i was", body()),
                line("getting better.", body()), line(""),
                line("i told myself", body()), line("i was.", body()), line(""),
                line("i don't know", italic()), line("how to explain", italic()),
                line("that it came", italic()), line("back like this.", italic()), line(""),
                line("i don't want to", body()), line("worry you.", body()), line(""),
                line("(unsent)", italic()));
            // The last line uses the dark-red warn style, so it stands out from the gray text
            // above it.
            case 6 -> page(
                line("hey.", body()), line(""), line("could you call me?", crossed()),
                line("i'm not doing well.", crossed()),
                line("i really need to", crossed()), line("hear your voice.", crossed()), line(""),
                line("never mind.", body()), line("forget i said that.", body()), line(""),
                line("i'm fine.", italic()), line(""),
                line("(i'm not fine.)", warn()));
            case 7 -> page(
                line("mum,", italic()), line(""), line("i'm somewhere", body()),
                line("really dark", body()), line("right now.", body()), line(""),
                line("it feels like", body()), line("the right place", body()),
                line("for me.", body()), line(""),
                line("that's probably", italic()), line("not a good sign.", italic()), line(""),
                line("(unsent — didn't", italic()), line("want to scare you)", italic()));
            case 8 -> page(
                line("it's really late.", body()), line(""),
                line("i know you're", body()), line("asleep and i", body()),
                line("don't want to", body()), line("wake you.", body()), line(""),
                line("i'm not okay.", warn()), line(""),
                line("i'll tell you", italic()), line("in the morning.", italic()), line(""),
                line("(i won't tell you", italic()), line("in the morning.)", italic()));
            case 9 -> page(
                line("hey,", italic()), line(""), line("something shifted.", body()),
                line("just a little.", body()), line(""),
                line("i think i'm", body()), line("coming back", body()),
                line("to myself.", body()), line(""),
                line("i wanted you", italic()), line("to know.", italic()), line(""),
                line("i couldn't", body()), line("figure out", body()),
                line("how to say it.", body()), line(""), line("(unsent)", italic()));
            case 10 -> page(
                line("hey,", italic()), line(""), line("i think i'm", body()),
                line("going to be", body()), line("okay.", body()), line(""),
                line("i don't know", body()), line("what comes next.", body()), line(""),
                line("but for the", italic()), line("first time in", italic()),
                line("a while, i want", italic()), line("to find out.", italic()), line(""),
                line("— me", italic()));
            // This letter and the next end with "(sent)" in the gold hint style, where the earlier
            // ones end with an italic "(unsent)" or no marker.
            case 11 -> page(
                line("mum,", italic()), line(""), line("i faced it.", body()),
                line("the thing i've", body()), line("been running", body()),
                line("from.", body()), line(""),
                line("it knew everything", body()), line("about me.", body()), line(""),
                line("i'm still here.", italic()), line(""),
                line("i think that's", body()), line("what you always", body()),
                line("meant.", body()), line(""), line("(sent)", hint()));
            case 12 -> page(
                line("hey,", italic()), line(""), line("i let someone", body()),
                line("in today.", body()), line(""),
                line("i know you've", body()), line("been waiting", body()),
                line("for me to do", body()), line("that.", body()), line(""),
                line("thank you for", italic()), line("waiting.", italic()), line(""),
                line("(sent)", hint()));
            // Reached only for ids outside 0 to 12, which tryUnlockLetter and buildBook never pass
            // in.
            default -> page(line("...", italic()));
        };
    }

    // -----------------------------------------------------------------------
    // Page / line helpers
    // -----------------------------------------------------------------------

    private static Filterable<Component> page(MutableComponent... lines) {
        // Lines are joined with a newline between each pair and none after the last: three lines
        // give line, newline, line, newline, line.
        MutableComponent page = Component.empty();
        for (int i = 0; i < lines.length; i++) {
            page.append(lines[i]);
            if (i < lines.length - 1) page.append(Component.literal("\n"));
        }
        // passThrough uses the same component as both the raw and the filtered text of the page.
        return Filterable.passThrough(page);
    }

    private static MutableComponent line(String text, net.minecraft.network.chat.Style style) {
        return Component.literal(text).withStyle(style);
    }

    /**
     * Unstyled variant, used for the blank spacer lines between paragraphs.
     */
    private static MutableComponent line(String text) {
        return line(text, net.minecraft.network.chat.Style.EMPTY);
    }

    /**
     * Each style helper builds a fresh Style from EMPTY: body is dark gray, italic is dark gray
     * italic, warn is dark red italic, hint is gold, and crossed is gray italic with
     * strikethrough.
     */
    private static net.minecraft.network.chat.Style body() {
        return net.minecraft.network.chat.Style.EMPTY.withColor(ChatFormatting.DARK_GRAY);
    }

    private static net.minecraft.network.chat.Style italic() {
        return net.minecraft.network.chat.Style.EMPTY.withColor(ChatFormatting.DARK_GRAY).withItalic(true);
    }

    private static net.minecraft.network.chat.Style warn() {
        return net.minecraft.network.chat.Style.EMPTY.withColor(ChatFormatting.DARK_RED).withItalic(true);
    }

    private static net.minecraft.network.chat.Style hint() {
        return net.minecraft.network.chat.Style.EMPTY.withColor(ChatFormatting.GOLD);
    }

    private static net.minecraft.network.chat.Style crossed() {
        return net.minecraft.network.chat.Style.EMPTY.withColor(ChatFormatting.GRAY).withItalic(true).withStrikethrough(true);
    }
}
