/*
 * Builds and maintains a written-book journal whose pages grow with the player's story stage, and
 * sends one-time chat lines tied to progress. On login, giveJournalOnFirstJoin uses a flag in the
 * player's "PlayerPersisted" compound so that each player's data receives one book. createJournal
 * puts together a cover page, the fragment pages of each stage reached, and a nightmare page when
 * the nightmare flag is set. updateJournalInInventory swaps every tagged copy in the inventory for
 * a freshly built one. tryNightmareUpdate, the nether-return handler and tryItemHint each set
 * their own flag in that same compound before acting, so each message set is sent once per flag.
 */
package com.calsavan.story;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Manages the Story Journal — a written book given on first join.
 *
 * The journal is a vanilla WRITTEN_BOOK with custom data tags.
 * It is rebuilt with the memory-fragment pages of every stage up to the current one.
 * The player can read it naturally in-game (right-click while holding it).
 *
 * Each page is a fragment — broken, unreliable, mounting with the story.
 */
public class StoryJournalHandler {

    // --- NBT custom-data keys ---
    public static final String JOURNAL_TAG      = "calsavan_journal";
    /**
     * Key for the stage index written into the journal's custom data; createJournal writes the
     * same string as a literal, so the two must be changed together.
     */
    public static final String JOURNAL_STAGE_TAG = "calsavan_journal_stage";
    /**
     * Public copy of the first-join key; it holds the same string as RECEIVED_TAG, so code reading
     * either one sees the same flag in the persisted compound.
     */
    public static final String RECEIVED_TAG_KEY = "calsavan_journal_received";
    private static final String RECEIVED_TAG     = "calsavan_journal_received";
    /**
     * Set once the nightmare has fired; createJournal reads it to decide whether to append the
     * nightmare page.
     */
    public  static final String NIGHTMARE_TAG    = "calsavan_had_nightmare";
    /**
     * One-time flag for the first nether-to-overworld return handled by onChangeDimension.
     */
    private static final String NETHER_RETURN_TAG = "calsavan_nether_returned";
    /**
     * Per-material flags set by tryItemHint; each keeps its hint from being sent more than once.
     */
    private static final String GOLD_HINT_TAG    = "calsavan_hint_gold";
    private static final String IRON_HINT_TAG    = "calsavan_hint_iron";
    private static final String DIAMOND_HINT_TAG = "calsavan_hint_diamond";

    // ================================================================
    //  Event subscriptions
    // ================================================================

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match limits the journal to server-side players; any other entity in the
        // event is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            giveJournalOnFirstJoin(player);
        }
    }

    // ================================================================
    //  Journal creation / update
    // ================================================================

    public static void giveJournalOnFirstJoin(ServerPlayer player) {
        // getCompound returns a fresh, unattached empty compound when the key is missing, which is
        // why the compound is written back with put after it is changed.
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");

        // getBoolean yields false for a missing key, so a player with no stored data counts as not
        // yet given the journal.
        if (persisted.getBoolean(RECEIVED_TAG)) return;

        // The flag is stored before the book is built and added, so later logins never hand out a
        // second book, even when the player no longer carries the first.
        persisted.putBoolean(RECEIVED_TAG, true);
        data.put("PlayerPersisted", persisted);

        // The book reflects the current stage, so a player whose stage is already advanced gets
        // every page up to it on first receipt.
        StoryStage stage = StoryProgressManager.getStage(player);
        ItemStack journal = createJournal(stage, player);
        player.getInventory().add(journal);
    }

    /**
     * Rebuilds from scratch rather than appending pages, so the result always matches
     * createJournal for the given stage and the current persisted flags.
     */
    public static void updateJournalInInventory(ServerPlayer player, StoryStage stage) {
        Inventory inv = player.getInventory();
        boolean updated = false;

        // getContainerSize covers every slot of the player inventory, including armor and offhand;
        // every tagged copy is replaced, so duplicate journals all end up identical.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (isJournal(stack)) {
                // The slot keeps its position; the old stack is discarded and a new one with the
                // same tags takes its place, so isJournal still matches it next time.
                inv.setItem(i, createJournal(stage, player));
                updated = true;
            }
        }

        // If journal was lost somehow, give a new one
        if (!updated) {
            // Reached only when no slot held a tagged book, for example after the player dropped
            // or stored it; the chat notice tells them the book came back.
            player.getInventory().add(createJournal(stage, player));
            player.sendSystemMessage(
                    Component.literal("(A new journal appears in your inventory.)")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
            );
        }
    }

    /**
     * Identifies a journal by item type plus the boolean JOURNAL_TAG in custom data, so an
     * ordinary written book, or one with other custom data, is not treated as a journal.
     */
    public static boolean isJournal(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.WRITTEN_BOOK)) return false;
        // copyTag returns a copy of the stored tag, so reading it cannot alter the stack; a book
        // with no custom data gives null and fails the check.
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA) != null
                ? stack.get(DataComponents.CUSTOM_DATA).copyTag()
                : null;
        return tag != null && tag.getBoolean(JOURNAL_TAG);
    }

    /**
     * Without a player the nightmare flag cannot be read, so this variant never includes the
     * nightmare page.
     */
    public static ItemStack createJournal(StoryStage stage) {
        return createJournal(stage, null);
    }

    public static ItemStack createJournal(StoryStage stage, ServerPlayer player) {
        // Each call builds a brand-new stack; nothing is carried over from an existing book.
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);

        List<Filterable<Component>> pages = new ArrayList<>();
        // The cover is added first, so it is page one when the book opens.
        pages.add(coverPage(stage));

        // Add pages for every stage from 1 through current
        for (StoryStage s : StoryStage.values()) {
            // Walks the constants in declaration order and stops after the current stage. Example:
            // at DESCENT, if DENIAL and INTRUSION come before it with lower indexes, the book gets
            // 2 + 2 + 2 fragment pages after the cover.
            if (s.index <= stage.index) {
                addStagePages(pages, s);
            }
            // The break ends the walk at the current stage, so constants declared after it add
            // nothing even if their index is lower.
            if (s == stage) break;
        }

        // Nightmare page — shown only if the nightmare fired
        if (player != null) {
            // Reads the same persisted compound that tryNightmareUpdate writes; the nightmare page
            // is added after all stage pages, so it is always the last page.
            CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
            if (persisted.getBoolean(NIGHTMARE_TAG)) {
                pages.add(nightmarePage());
            }
        }

        // Arguments are title, author, generation 0, the pages, and resolved set to true; the
        // title is a pass-through, so filtered and raw views show the same text.
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough("Journal of a Quiet Mind"),
                "you",
                0,
                pages,
                true
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);

        CompoundTag tag = new CompoundTag();
        tag.putBoolean(JOURNAL_TAG, true);
        // The literal is the same string as JOURNAL_STAGE_TAG; the stored value is the stage's
        // index, not its name.
        tag.putInt("calsavan_journal_stage", stage.index);
        // isJournal later reads JOURNAL_TAG from this custom data to find the book among the
        // inventory slots.
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // Custom display name
        book.set(DataComponents.CUSTOM_NAME,
                Component.literal("Journal of a Quiet Mind")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));

        // Worked example: a RESOLVED player who had the nightmare gets a cover, up to 18 fragment
        // pages (2+2+2+3+3+3+2+1) and the nightmare page, depending on which stages the loop
        // reaches.
        return book;
    }

    // ================================================================
    //  Cover page — dynamically shows scars for each stage
    // ================================================================

    private static Filterable<Component> coverPage(StoryStage stage) {
        // Switch expression with no default, so adding a StoryStage constant stops compilation
        // here until a case is added. The scar string grows by one bar per stage from DENIAL to
        // DESPAIR, then turns to text.
        String scar = switch (stage) {
            case DENIAL      -> "";
            case INTRUSION   -> "❘";
            case DESCENT     -> "❘❘";
            case DEFIANCE    -> "❘❘❘";
            case UNRAVELING  -> "❘❘❘❘";
            case DESPAIR     -> "❘❘❘❘❘";
            case REVELATION  -> "❘❘❘❘❘  you made it through.";
            case RESOLVED    -> "✶  at peace  ✶";
        };

        // Twelve lines joined by page(); the blank lines space the title, the stage name and the
        // scar down the page.
        return page(
                line(""),
                line(""),
                line("Journal",                           titleStyle()),
                line("of a",                               titleStyle()),
                line("Quiet Mind",                         titleStyle()),
                line(""),
                line(""),
                line("— " + stage.displayName + " —",     subtitleStyle()),
                line(""),
                line(scar,                                 scarStyle()),
                line(""),
                line("(turn the page)",                    hint())
        );
    }

    // ================================================================
    //  Per-stage fragment pages
    // ================================================================

    private static void addStagePages(List<Filterable<Component>> pages, StoryStage stage) {
        // Arrow-form switch statement with no default, so a stage without a case adds no pages
        // instead of failing. Page counts: two for DENIAL, INTRUSION, DESCENT and REVELATION,
        // three for DEFIANCE, UNRAVELING and DESPAIR, one for RESOLVED.
        switch (stage) {
            case DENIAL -> {
                pages.add(page(
                        line("day one.", body()),
                        line(""),
                        line("i woke up", body()),
                        line("somewhere new.", body()),
                        line(""),
                        line("trees, sky,", body()),
                        line("hands that are", body()),
                        line("mine.", body()),
                        line(""),
                        line("i feel okay.", body()),
                        line(""),
                        line("i think.", italic())
                ));
                // The closing two lines repeat the italic pair in warn style, so the same words
                // shift from gray to dark red.
                pages.add(page(
                        line("the night was", body()),
                        line("very quiet.", body()),
                        line(""),
                        line("no one came.", body()),
                        line(""),
                        line("no one knew", body()),
                        line("where i was.", body()),
                        line(""),
                        line("i think that", italic()),
                        line("is fine.", italic()),
                        line(""),
                        line("i think that", warn()),
                        line("is fine.", warn())
                ));
            }

            case INTRUSION -> {
                pages.add(page(
                        line("the first", body()),
                        line("night was", body()),
                        line("longer than", body()),
                        line("a night.", body()),
                        line(""),
                        line("i kept", body()),
                        line("hearing", body()),
                        line("footsteps.", body()),
                        line(""),
                        line("there was", warn()),
                        line("nobody else", warn()),
                        line("there.", warn())
                ));
                pages.add(page(
                        line("they say", body()),
                        line("you can", body()),
                        line("ignore it.", body()),
                        line(""),
                        line("just keep", body()),
                        line("busy.", body()),
                        line("just keep", body()),
                        line("building.", body()),
                        line(""),
                        line("so i build.", italic())
                ));
            }

            case DESCENT -> {
                pages.add(page(
                        line("i went", body()),
                        line("looking for", body()),
                        line("iron.", body()),
                        line(""),
                        line("the deeper", body()),
                        line("i go,", body()),
                        line("the louder", body()),
                        line("the silence", body()),
                        line("gets.", body()),
                        line(""),
                        line("does that", warn()),
                        line("make sense?", warn())
                ));
                pages.add(page(
                        line("a torch", body()),
                        line("went out.", body()),
                        line(""),
                        line("i lit", body()),
                        line("another.", body()),
                        line(""),
                        line("when i", body()),
                        line("turned around", body()),
                        line(""),
                        line("there was", warn()),
                        line("a third one.", warn())
                ));
            }

            case DEFIANCE -> {
                pages.add(page(
                        line("the nether.", body()),
                        line(""),
                        line("a place that", body()),
                        line("burns and", body()),
                        line("burns and", body()),
                        line("does not", body()),
                        line("stop.", body()),
                        line(""),
                        line("good.", italic()),
                        line(""),
                        line("i'd rather", italic()),
                        line("be here", italic()),
                        line("than there.", italic())
                ));
                pages.add(page(
                        line("i told", body()),
                        line("myself", body()),
                        line("i would", body()),
                        line("come back", body()),
                        line("stronger.", body()),
                        line(""),
                        line("i don't", warn()),
                        line("feel", warn()),
                        line("stronger.", warn()),
                        line(""),
                        line("i feel", warn()),
                        line("smaller.", warn())
                ));
                // The repeated phrase appears in body, warn and then italic style, with two blank
                // lines between each.
                pages.add(page(
                        line("you can do this.", body()),
                        line(""),
                        line("you've survived", body()),
                        line("everything so", body()),
                        line("far, haven't you.", body()),
                        line(""),
                        line(""),
                        line("haven't you.", warn()),
                        line(""),
                        line(""),
                        line("haven't", italic()),
                        line("you.", italic())
                ));
            }

            case UNRAVELING -> {
                pages.add(page(
                        line("i can't tell", body()),
                        line("what's real", body()),
                        line("anymore.", body()),
                        line(""),
                        line("the shadows", body()),
                        line("don't match", body()),
                        line("the light.", body()),
                        line(""),
                        line("a chest", warn()),
                        line("opened by", warn()),
                        line("itself", warn()),
                        line("today.", warn())
                ));
                pages.add(page(
                        line("i looked in", body()),
                        line("a window.", body()),
                        line(""),
                        line("the version", warn()),
                        line("of me there", warn()),
                        line(""),
                        line("smiled first.", warn()),
                        line(""),
                        line("i did not.", italic())
                ));
                pages.add(page(
                        line("a thought", body()),
                        line("came to me.", body()),
                        line(""),
                        line("i pretended", body()),
                        line("i hadn't", body()),
                        line("thought it.", body()),
                        line(""),
                        line("it came again.", warn()),
                        line(""),
                        line("i'm still", italic()),
                        line("pretending.", italic())
                ));
            }

            case DESPAIR -> {
                pages.add(page(
                        line("the end.", body()),
                        line(""),
                        line("a name a", body()),
                        line("place earned.", body()),
                        line(""),
                        line("there is no", warn()),
                        line("ground here.", warn()),
                        line(""),
                        line("there is no", warn()),
                        line("light here.", warn()),
                        line(""),
                        line("only the", warn()),
                        line("part of me", warn()),
                        line("that lives", warn()),
                        line("in the dark.", warn())
                ));
                pages.add(page(
                        line("i think", body()),
                        line("i came", body()),
                        line("here", body()),
                        line("to lose.", body()),
                        line(""),
                        line("but the", body()),
                        line("dragon", body()),
                        line("is just a", body()),
                        line("shape.", body()),
                        line(""),
                        line("the real", warn()),
                        line("fight is", warn()),
                        line("after.", warn())
                ));
                pages.add(page(
                        line("i almost", body()),
                        line("reached out", body()),
                        line("to someone.", body()),
                        line(""),
                        line("i typed it out.", body()),
                        line(""),
                        line("i didn't", warn()),
                        line("send it.", warn()),
                        line(""),
                        line("i don't know", italic()),
                        line("when that", italic()),
                        line("started.", italic())
                ));
            }

            case REVELATION -> {
                // Gold hint lines appear from this stage on, setting the crystal apart from the
                // gray and red text.
                pages.add(page(
                        line("the dragon", body()),
                        line("fell.", body()),
                        line(""),
                        line("and i was", body()),
                        line("still here.", body()),
                        line(""),
                        line("a crystal", hint()),
                        line("hums in", hint()),
                        line("my hand.", hint()),
                        line(""),
                        line("it asks", warn()),
                        line("me", warn()),
                        line("a question.", warn())
                ));
                pages.add(page(
                        line("fight,", body()),
                        line("or rest.", body()),
                        line(""),
                        line("the crystal", body()),
                        line("does not", body()),
                        line("care which.", body()),
                        line(""),
                        line("only that", warn()),
                        line("i choose.", warn()),
                        line(""),
                        line("only that", italic()),
                        line("i finally", italic()),
                        line("choose.", italic())
                ));
            }

            // The only stage with a single page, and the last case.
            case RESOLVED -> {
                pages.add(page(
                        line("i chose.", body()),
                        line(""),
                        line("the world", body()),
                        line("is the same.", body()),
                        line(""),
                        line("i am not.", italic()),
                        line(""),
                        line(""),
                        line("the fire", hint()),
                        line("is still", hint()),
                        line("burning.", hint()),
                        line(""),
                        line("low,", hint()),
                        line("but burning.", hint())
                ));
            }
        }
    }

    // ================================================================
    //  Page builder helpers
    // ================================================================

    private static Filterable<Component> page(MutableComponent... lines) {
        // Lines are appended to one empty root, so each keeps its own style while the root adds
        // none.
        MutableComponent root = Component.empty();
        for (int i = 0; i < lines.length; i++) {
            root.append(lines[i]);
            // A newline goes between lines but not after the last; for three lines a, b, c the
            // page text is a, newline, b, newline, c.
            if (i < lines.length - 1) root.append("\n");
        }
        // passThrough uses the same component for the raw and the filtered page.
        return Filterable.passThrough(root);
    }

    private static MutableComponent line(String text, Style style) {
        return Component.literal(text).withStyle(style);
    }

    /**
     * Unstyled line, used here for blank spacer lines; an empty literal between two newlines makes
     * an empty row.
     */
    private static MutableComponent line(String text) {
        return line(text, Style.EMPTY);
    }

    // ================================================================
    //  Style palette
    // ================================================================

    private static Style body()         { return Style.EMPTY.withColor(ChatFormatting.DARK_GRAY); }
    private static Style italic()       { return Style.EMPTY.withColor(ChatFormatting.DARK_GRAY).withItalic(true); }
    /**
     * Dark red italic, used for the lines that break from the gray body text.
     */
    private static Style warn()         { return Style.EMPTY.withColor(ChatFormatting.DARK_RED).withItalic(true); }
    private static Style hint()         { return Style.EMPTY.withColor(ChatFormatting.GOLD); }
    /**
     * Italic is set to false explicitly, so the scar bars stay upright.
     */
    private static Style scarStyle()    { return Style.EMPTY.withColor(ChatFormatting.DARK_GRAY).withItalic(false); }
    private static Style titleStyle()   { return Style.EMPTY.withColor(ChatFormatting.DARK_RED).withBold(true); }
    private static Style subtitleStyle() { return Style.EMPTY.withColor(ChatFormatting.DARK_GRAY).withItalic(true); }
    /**
     * Gray, italic and struck through.
     */
    private static Style crossed()      { return Style.EMPTY.withColor(ChatFormatting.GRAY).withItalic(true).withStrikethrough(true); }

    // ================================================================
    //  Nightmare page and aftermath
    // ================================================================

    private static Filterable<Component> nightmarePage() {
        // Appended only when NIGHTMARE_TAG is set, and only after every stage page.
        return page(
                line("i woke up", body()),
                line("somewhere", body()),
                line("wrong.", body()),
                line(""),
                line("then i woke", body()),
                line("up again.", body()),
                line(""),
                line("this one", italic()),
                line("felt more", italic()),
                line("real.", italic()),
                line(""),
                line("i think.", warn()),
                line(""),
                line("i keep", warn()),
                line("thinking that.", warn())
        );
    }

    /**
     * Marks the nightmare as seen, posts a few lines in chat and refreshes
     * the journal in inventory so it includes the nightmare page.
     * Does nothing after the first time.
     */
    public static void tryNightmareUpdate(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");

        if (persisted.getBoolean(NIGHTMARE_TAG)) return;

        // The flag must be stored before updateJournalInInventory runs below, because
        // createJournal reads it to decide whether to add the nightmare page; in the opposite
        // order the refreshed book would lack that page.
        persisted.putBoolean(NIGHTMARE_TAG, true);
        data.put("PlayerPersisted", persisted);

        // Quiet aftermath — just two lines of chat
        player.sendSystemMessage(Component.empty());
        // The blank messages before and after frame the two lines in chat.
        player.sendSystemMessage(
                Component.literal("it wasn't real.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)
        );
        player.sendSystemMessage(
                Component.literal("i keep telling myself that.")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
        );
        player.sendSystemMessage(Component.empty());

        // Refresh journal so it includes the nightmare page
        player.sendSystemMessage(
                Component.literal("(Your journal has been updated.)")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
        );
        player.sendSystemMessage(Component.empty());
        // The stage is read fresh so the rebuilt book keeps all pages up to the current stage.
        StoryStage stage = StoryProgressManager.getStage(player);
        updateJournalInInventory(player, stage);
    }

    // ================================================================
    //  Nether return — fires the first time the player returns from the nether
    // ================================================================

    @SubscribeEvent
    public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Three guards: server player only, leaving the nether, arriving in the overworld; any
        // other dimension change returns before any data is touched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getFrom().equals(Level.NETHER)) return;
        // Compared by dimension key, so a trip from the nether to any dimension other than the
        // overworld does not count.
        if (!event.getTo().equals(Level.OVERWORLD)) return;

        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        // Checked after the dimension guards, so the flag is set only on an actual
        // nether-to-overworld return.
        if (persisted.getBoolean(NETHER_RETURN_TAG)) return;

        persisted.putBoolean(NETHER_RETURN_TAG, true);
        data.put("PlayerPersisted", persisted);

        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
                Component.literal("you came back.")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
        );
        player.sendSystemMessage(
                Component.literal("you keep coming back.")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
        );
        player.sendSystemMessage(
                Component.literal("something about you is different now.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)
        );
        player.sendSystemMessage(Component.empty());

        // No flag read by createJournal changes here; the rebuild mainly gives a new book to a
        // player who no longer carries one.
        StoryStage stage = StoryProgressManager.getStage(player);
        updateJournalInInventory(player, stage);
    }

    // ================================================================
    //  Item discovery hints — one-time per item type, driven by tickItemHints
    // ================================================================

    public static void tickItemHints(ServerPlayer player) {
        // Stop all hints once the story has resolved
        if (StoryProgressManager.getStage(player) == StoryStage.RESOLVED) return;

        // The whole inventory is scanned on every call; the per-tag flags in tryItemHint keep the
        // chat lines from repeating.
        Inventory inv = player.getInventory();
        // The flags only record presence, so stack counts do not matter, and an empty slot's item
        // is air, which matches none of the checks.
        boolean hasGold = false, hasIron = false, hasDiamond = false;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            Item item = inv.getItem(i).getItem();
            // Raw, ore and ingot forms all count, along with golden apples and golden carrots.
            if (item == Items.GOLD_INGOT || item == Items.RAW_GOLD
                    || item == Items.GOLD_ORE || item == Items.DEEPSLATE_GOLD_ORE
                    || item == Items.GOLDEN_APPLE || item == Items.GOLDEN_CARROT) hasGold = true;
            if (item == Items.IRON_INGOT || item == Items.RAW_IRON
                    || item == Items.IRON_ORE  || item == Items.DEEPSLATE_IRON_ORE) hasIron = true;
            if (item == Items.DIAMOND     || item == Items.DIAMOND_ORE
                    || item == Items.DEEPSLATE_DIAMOND_ORE) hasDiamond = true;
        }

        // More than one hint can fire in the same call, in the order gold, iron, diamond.
        // tryItemHint skips null lines, so gold sends two text lines and diamond sends four.
        if (hasGold)    tryItemHint(player, GOLD_HINT_TAG,
                "Gold. It catches the light differently down here.",
                "Like it remembers something you don't.", null, null);
        if (hasIron)    tryItemHint(player, IRON_HINT_TAG,
                "Iron. Cold and familiar.",
                "You've been down here before.", "Haven't you?", null);
        if (hasDiamond) tryItemHint(player, DIAMOND_HINT_TAG,
                "Diamonds.", "The deeper you go.", "You wonder what else waits", "at the very bottom.");
    }

    /**
     * Sends a hint once per tag: the flag is read and set in the persisted compound before any
     * message goes out.
     */
    private static void tryItemHint(ServerPlayer player, String tag,
                                     String line1, String line2, String line3, String line4) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        // A missing key reads as false, so a fresh player sees each hint on its first match.
        if (persisted.getBoolean(tag)) return;
        persisted.putBoolean(tag, true);
        data.put("PlayerPersisted", persisted);

        // flavor is dark gray italic and is used for line1, line3 and line4; line2 gets its own
        // gold italic style.
        Style flavor = (ChatFormatting.DARK_GRAY != null)
                ? Style.EMPTY.withColor(ChatFormatting.DARK_GRAY).withItalic(true)
                : Style.EMPTY.withItalic(true);

        // Worked count: for the iron hint, with line4 null, the player receives five messages: a
        // blank, three text lines, and a closing blank.
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal(line1).withStyle(flavor));
        if (line2 != null) player.sendSystemMessage(
                Component.literal(line2).withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD).withItalic(true)));
        if (line3 != null) player.sendSystemMessage(Component.literal(line3).withStyle(flavor));
        if (line4 != null) player.sendSystemMessage(Component.literal(line4).withStyle(flavor));
        player.sendSystemMessage(Component.empty());
    }
}
