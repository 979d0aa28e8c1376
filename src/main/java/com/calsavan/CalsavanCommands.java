/*
 * Builds the mod's chat commands as Brigadier trees and adds them to the server's dispatcher when
 * NeoForge fires its command-registration event. Two roots, /willpower and /calsavan-choose, carry
 * no permission check, so any player can read their willpower bar or answer the final story
 * choice. Everything under /calsavan needs permission level 2 and forwards to the horror,
 * willpower and story managers to force events, spawn entities or move the story stage. Most
 * leaves first resolve the sending player, call one manager method, then report back through
 * sendSuccess or sendFailure and return 1 for success or 0 for failure. The /calsavan root is
 * registered twice, and Brigadier merges the second tree's paleman branch into the existing node.
 */
package com.calsavan;

import com.calsavan.horror.AtmosphericHorrorEvents;
import com.calsavan.horror.BloodMoonManager;
import com.calsavan.horror.CaveHorrorEvents;
import com.calsavan.horror.DeepHorrorEvents;
import com.calsavan.horror.EndHorrors;
import com.calsavan.horror.JumpscareHandler;
import com.calsavan.horror.MazeStalkerEntity;
import com.calsavan.horror.MetaHorrorEvents;
import com.calsavan.horror.NetherHorrors;
import com.calsavan.horror.PaleManEntity;
import com.calsavan.horror.PsychologicalHorrorEvents;
import com.calsavan.horror.SoulEaterEntity;
import com.calsavan.horror.SurfaceHorrorEvents;
import com.calsavan.horror.WillpowerManager;
import com.calsavan.story.CrystalOfResolveItem;
import com.calsavan.story.FinalChoiceHandler;
import com.calsavan.story.StoryJournalHandler;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;
import com.calsavan.story.UnsentLettersHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Test/debug commands.
 *
 * /willpower — shows the willpower bar
 * /calsavan-choose fight|rest|reset-confirm|reset-cancel
 *
 * Under /calsavan (permission level 2):
 * /calsavan willpower get
 * /calsavan willpower set <value>
 * /calsavan hunger set <0-20>
 * /calsavan thedark start
 * /calsavan thedark stop
 * /calsavan event cave [name]
 * /calsavan event surface
 * /calsavan event deep [name]
 * /calsavan event psychological
 * /calsavan event atmospheric
 * /calsavan event meta
 * /calsavan event nether
 * /calsavan event end
 * /calsavan jumpscare
 * /calsavan lure — spawn a haunted cave Lure villager
 * /calsavan shadow — drop willpower to 0 to summon a real Shadow
 * /calsavan doppelganger slow|fast|watcher|mirror|shadow|crowd|echo|stalker|miner
 * /calsavan witness [hollow|twin|crowd]
 * /calsavan stalker
 * /calsavan souleater
 * /calsavan paleman [chase|stare]
 * /calsavan story status
 * /calsavan story stage <0-7>
 * /calsavan story crystal
 * /calsavan story choose fight|rest
 * /calsavan story journal
 * /calsavan story next|prev|reset
 * /calsavan story goto <stage name>
 * /calsavan story list
 */

public class CalsavanCommands {

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // ── Test/debug commands ───────────────────────────────────────────────
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // All command trees are added here in one pass; the dispatcher belongs to the event and is
        // only valid to modify during this call.
        register(dispatcher);
        // Logged after register returns, so the line appears only if building every tree above
        // threw nothing.
        CalsavanMod.LOGGER.info("[Calsavan] Test commands registered under /calsavan");
    }

    /**
     * Adds three root registrations: /willpower, /calsavan-choose, and /calsavan (added twice, the
     * second time carrying only paleman). Each executes lambda returns Brigadier's result count: 1
     * means the command ran, 0 means it was refused after sendFailure.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // /willpower — shows the player's willpower bar
        dispatcher.register(Commands.literal("willpower")
            .executes(ctx -> {
                // getPlayerOrException throws a command syntax exception when the source is not a
                // player, such as the server console or a command block, and Brigadier reports
                // that to the sender instead of running the rest of the lambda.
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                float wp = WillpowerManager.getWillpower(player);
                String tier = WillpowerManager.getTierName(player);
                // Colour tiers are checked from the top down, so the first threshold met wins: 80
                // and above green, 50 to 79.9 yellow, 25 to 49.9 gold, anything lower dark red.
                ChatFormatting color;
                if (wp >= 80) color = ChatFormatting.GREEN;
                else if (wp >= 50) color = ChatFormatting.YELLOW;
                else if (wp >= 25) color = ChatFormatting.GOLD;
                else color = ChatFormatting.DARK_RED;

                // Bar visual: 10 blocks
                int filled = (int)(wp / 10);
                // The bar math assumes willpower lies between 0 and 100, which keeps filled in
                // 0..10 and empty non-negative. Example: 73.6 gives filled 7 and empty 3; the cast
                // truncates, so 9.9 still shows no filled blocks.
                int empty  = 10 - filled;
                // The two glyphs always total ten characters when willpower is in range, so the
                // bar width stays fixed in the action bar.
                String bar = "█".repeat(filled) + "░".repeat(empty);
                // The true flag sends the text to the action bar above the hotbar rather than to
                // chat. With 73.6 willpower the line reads the seven-filled bar, then 73/100 and
                // the tier name, coloured yellow.
                player.displayClientMessage(
                    Component.literal("☽ " + bar + " " + (int)wp + "/100 — " + tier + " ☽").withStyle(color),
                    true);
                // Always 1: reading the bar has no failure path once a player is found.
                return 1;
            })
        );

        // /calsavan-choose has no requires() call, so every player can reach these four choices;
        // the gating for reset-confirm is done inside its lambda instead.
        dispatcher.register(Commands.literal("calsavan-choose")
            .then(Commands.literal("fight")
                .executes(ctx -> { ServerPlayer p = ctx.getSource().getPlayerOrException(); FinalChoiceHandler.chooseFight(p); return 1; }))
            .then(Commands.literal("rest")
                .executes(ctx -> { ServerPlayer p = ctx.getSource().getPlayerOrException(); FinalChoiceHandler.chooseRest(p); return 1; }))
            .then(Commands.literal("reset-confirm")
                .executes(ctx -> {
                    // Only a player who has reached the RESOLVED stage may confirm a full reset;
                    // any earlier stage is refused with a failure message and result 0.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    if (StoryProgressManager.getStage(p) != StoryStage.RESOLVED) {
                        // sendFailure shows red error text to the sender only; no state has been
                        // touched yet, so refusing here leaves the story untouched.
                        ctx.getSource().sendFailure(Component.literal("You have not yet resolved your story."));
                        return 0;
                    }
                    // Full reset
                    StoryProgressManager.fullReset(p);
                    // Empty components act as blank chat lines framing the two italic lines, so
                    // the reset text stands apart from surrounding chat.
                    p.sendSystemMessage(Component.empty());
                    p.sendSystemMessage(Component.literal("— The crystal dims. —")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                    p.sendSystemMessage(Component.literal("It begins again.")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                    p.sendSystemMessage(Component.empty());
                    return 1;
                }))
            .then(Commands.literal("reset-cancel")
                .executes(ctx -> {
                    // reset-cancel changes no state: it only confirms on the action bar that the
                    // resolved story stays as it is.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    p.displayClientMessage(
                        Component.literal("Your resolution holds.")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                        true);
                    // Cancelling also counts as success, so it returns 1 even though nothing was
                    // changed.
                    return 1;
                }))
        );

        // requires() hides the whole /calsavan tree, including suggestions, from sources below
        // permission level 2, so every branch attached here inherits that check.
        dispatcher.register(Commands.literal("calsavan")
            .requires(src -> src.hasPermission(2))

            // ── Willpower ──────────────────────────────────────────────────────
            .then(Commands.literal("willpower")
                .then(Commands.literal("get")
                    .executes(ctx -> {
                        // The willpower branches act on the sender only; there is no player
                        // argument, so running them from the console fails at
                        // getPlayerOrException.
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        float wp = WillpowerManager.getWillpower(player);
                        // %.1f rounds to one decimal place for display, for example 42.75 shows as
                        // 42.8; the stored value is unchanged. The false flag keeps this feedback
                        // from being broadcast to other operators.
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("☽ Willpower: " + String.format("%.1f", wp) + " / 100")
                               .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                        return 1;
                    })
                )
                .then(Commands.literal("set")
                    .then(Commands.argument("value", FloatArgumentType.floatArg(0, 100))
                        .executes(ctx -> {
                            // The float argument was declared with bounds 0 and 100, so Brigadier
                            // rejects values outside that range at parse time and this lambda only
                            // ever sees 0..100.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            float value = FloatArgumentType.getFloat(ctx, "value");
                            // forceSetWillpower is used rather than any gradual adjustment, so the
                            // value is written directly for testing.
                            WillpowerManager.forceSetWillpower(player, value);
                            // The confirmation echoes the requested value, not a re-read of the
                            // manager's stored value.
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("☽ Willpower set to " + String.format("%.1f", value))
                                   .withStyle(ChatFormatting.GREEN), false);
                            return 1;
                        })
                    )
                )
            )

            // ── Hunger ─────────────────────────────────────────────────────────
            .then(Commands.literal("hunger")
                .then(Commands.literal("set")
                    .then(Commands.argument("value", IntegerArgumentType.integer(0, 20))
                        .executes(ctx -> {
                            // The integer argument bounds 0 and 20 match the vanilla food bar,
                            // where 20 is full and 0 is empty.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            int value = IntegerArgumentType.getInteger(ctx, "value");
                            // Only the food level is written; saturation and exhaustion in
                            // FoodData are left as they were.
                            player.getFoodData().setFoodLevel(value);
                            // The hunger message is built inside a supplier, and value is captured
                            // as an effectively final local for it.
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("🍖 Hunger set to " + value + " / 20")
                                   .withStyle(ChatFormatting.GOLD), false);
                            return 1;
                        })
                    )
                )
            )

            // ── Blood Moon ─────────────────────────────────────────────────────
            .then(Commands.literal("thedark")
                .then(Commands.literal("start")
                    .executes(ctx -> {
                        // The Dark is always started in the overworld, whatever dimension the
                        // sender stands in. No player is looked up, so this branch also works from
                        // the console or a command block.
                        ServerLevel overworld = ctx.getSource().getServer().overworld();
                        // forceStart receives the overworld level, so any state it changes belongs
                        // to that level.
                        BloodMoonManager.forceStart(overworld);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("☽ The Dark forced ON")
                               .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
                        // Returns 1 whether or not The Dark was already running; no state is
                        // checked first.
                        return 1;
                    })
                )
                .then(Commands.literal("stop")
                    .executes(ctx -> {
                        // Mirrors the start branch: it targets the overworld and needs no player
                        // source.
                        ServerLevel overworld = ctx.getSource().getServer().overworld();
                        // forceStop is called unconditionally, even if The Dark is not active.
                        BloodMoonManager.forceStop(overworld);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("☀ The Dark forced OFF")
                               .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
                        // Reports success without checking whether anything was actually stopped.
                        return 1;
                    })
                )
            )

            // ── Horror Events ──────────────────────────────────────────────────
            .then(Commands.literal("event")

                .then(Commands.literal("cave")
                    .executes(ctx -> {
                        // Without a name the cave manager picks the event itself, which the
                        // feedback calls random.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // Each event runs against the sender and the level they are in, so results
                        // depend on where the sender stands.
                        CaveHorrorEvents.trigger(p, p.serverLevel());
                        // sendTriggered both sends the feedback and returns 1, so its result
                        // becomes the command result.
                        return sendTriggered(ctx.getSource(), "Cave (random)");
                    })
                    .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, builder) ->
                            SharedSuggestionProvider.suggest(CaveHorrorEvents.EVENT_NAMES, builder))
                        .executes(ctx -> {
                            // word() accepts one token of letters, digits and a few symbols, with
                            // no spaces, so names in EVENT_NAMES must follow that form to be
                            // typed.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            String name = StringArgumentType.getString(ctx, "name");
                            // triggerByName returns false for a name it does not recognise; the
                            // success message is only sent when it returns true.
                            if (CaveHorrorEvents.triggerByName(p, p.serverLevel(), name)) {
                                return sendTriggered(ctx.getSource(), "Cave: " + name);
                            }
                            // On an unknown name the failure lists every entry of EVENT_NAMES
                            // joined with commas, the same list offered as tab suggestions above.
                            ctx.getSource().sendFailure(Component.literal(
                                "❌ Unknown cave event: " + name + ". Options: " +
                                String.join(", ", CaveHorrorEvents.EVENT_NAMES)));
                            // Returning 0 marks the command as failed, for example to a command
                            // block reading its result.
                            return 0;
                        })
                    )
                )

                .then(Commands.literal("surface")
                    .executes(ctx -> {
                        // Surface, psychological, atmospheric, meta, nether and end have no name
                        // argument; each calls its manager's trigger with the sender and their
                        // current level.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        SurfaceHorrorEvents.trigger(p, p.serverLevel());
                        return sendTriggered(ctx.getSource(), "Surface");
                    })
                )

                .then(Commands.literal("deep")
                    .executes(ctx -> {
                        // Same shape as the cave branch: a bare call lets the deep manager choose,
                        // and a named call goes through triggerByName.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        DeepHorrorEvents.trigger(p, p.serverLevel());
                        return sendTriggered(ctx.getSource(), "Deep (random)");
                    })
                    .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, builder) ->
                            SharedSuggestionProvider.suggest(DeepHorrorEvents.EVENT_NAMES, builder))
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            String name = StringArgumentType.getString(ctx, "name");
                            // As with cave, a false return from triggerByName falls through to the
                            // failure message below.
                            if (DeepHorrorEvents.triggerByName(p, p.serverLevel(), name)) {
                                return sendTriggered(ctx.getSource(), "Deep: " + name);
                            }
                            // The failure lists DeepHorrorEvents.EVENT_NAMES, the same source used
                            // for suggestions.
                            ctx.getSource().sendFailure(Component.literal(
                                "❌ Unknown deep event: " + name + ". Options: " +
                                String.join(", ", DeepHorrorEvents.EVENT_NAMES)));
                            // Returns 0 so an unknown deep name counts as a failed command.
                            return 0;
                        })
                    )
                )

                .then(Commands.literal("psychological")
                    .executes(ctx -> {
                        // No argument; the psychological manager's trigger decides what happens.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        PsychologicalHorrorEvents.trigger(p, p.serverLevel());
                        return sendTriggered(ctx.getSource(), "Psychological");
                    })
                )

                .then(Commands.literal("atmospheric")
                    .executes(ctx -> {
                        // No argument; the atmospheric manager's trigger decides what happens.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        AtmosphericHorrorEvents.trigger(p, p.serverLevel());
                        return sendTriggered(ctx.getSource(), "Atmospheric");
                    })
                )

                .then(Commands.literal("meta")
                    .executes(ctx -> {
                        // No argument; the meta manager's trigger decides what happens.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        MetaHorrorEvents.trigger(p, p.serverLevel());
                        return sendTriggered(ctx.getSource(), "Meta");
                    })
                )

                .then(Commands.literal("nether")
                    .executes(ctx -> {
                        // The nether trigger gets the sender's current level, so the effect
                        // happens wherever the sender is, even outside the Nether.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        NetherHorrors.trigger(p, p.serverLevel());
                        return sendTriggered(ctx.getSource(), "Nether (random)");
                    })
                )

                .then(Commands.literal("end")
                    .executes(ctx -> {
                        // Likewise the end trigger runs in the sender's current level, not
                        // necessarily the End.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        EndHorrors.trigger(p, p.serverLevel());
                        return sendTriggered(ctx.getSource(), "End (random)");
                    })
                )

            )

            // ── Jumpscare ──────────────────────────────────────────────────────
            .then(Commands.literal("jumpscare")
                .executes(ctx -> {
                    // Unlike the event branches, this one reads tryJumpscare's boolean result to
                    // decide which message to send.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // A false result is reported as cooldown or disabled; both cases share one
                    // message.
                    boolean fired = JumpscareHandler.tryJumpscare(p, p.serverLevel());
                    if (fired) {
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("👁 Jumpscare triggered!").withStyle(ChatFormatting.RED), false);
                    } else {
                        // The not-fired case is still sent as a grey success message, not as a
                        // failure.
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("⏳ Jumpscare on cooldown or disabled").withStyle(ChatFormatting.GRAY), false);
                    }
                    // Returns 1 on both paths, so a jumpscare that did not fire is not a failed
                    // command.
                    return 1;
                })
            )

            // ── Lure summon ────────────────────────────────────────────────────
            .then(Commands.literal("lure")
                .executes(ctx -> {
                    // A shortcut for the named cave event lure, reusing the cave manager's name
                    // lookup.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // The boolean from triggerByName is ignored here, so the message below is sent
                    // and 1 returned whatever it returned.
                    CaveHorrorEvents.triggerByName(p, p.serverLevel(), "lure");
                    ctx.getSource().sendSuccess(
                        () -> Component.literal("🧟 Lure villager spawned").withStyle(ChatFormatting.DARK_AQUA), false);
                    return 1;
                })
            )

            // ── Shadow summon (set willpower to 0) ────────────────────────────
            .then(Commands.literal("shadow")
                .executes(ctx -> {
                    // The old value is read before overwriting so the feedback can report it.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // Kept in wp for the feedback only; it is not restored later.
                    float wp = WillpowerManager.getWillpower(p);
                    // This branch spawns nothing itself: it only forces willpower to 0 through the
                    // same call as willpower set.
                    WillpowerManager.forceSetWillpower(p, 0f);
                    // %.0f rounds the old value to a whole number for display, for example 42.7
                    // shows as 43.
                    ctx.getSource().sendSuccess(
                        () -> Component.literal("👤 Willpower set to 0 — The Shadow will come. (was " + String.format("%.0f", wp) + ")")
                           .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD), false);
                    return 1;
                })
            )

            // ── Doppelganger ──────────────────────────────────────────────────
            .then(Commands.literal("doppelganger")
                .then(Commands.literal("slow")
                    .executes(ctx -> {
                        // Each doppelganger leaf forwards one fixed DoppelgangerType to forceSpawn
                        // with the sender's current level; only slow and fast send feedback text.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.SLOW);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("👤 Slow doppelganger spawned — don't let it touch you!").withStyle(ChatFormatting.DARK_RED), false);
                        return 1;
                    })
                )
                .then(Commands.literal("fast")
                    .executes(ctx -> {
                        // FAST differs from the slow branch only in the enum constant and the
                        // message.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.FAST);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("👤 Fast doppelganger spawned — it's running at you!").withStyle(ChatFormatting.GOLD), false);
                        return 1;
                    })
                )
                .then(Commands.literal("watcher")
                    .executes(ctx -> {
                        // WATCHER, MIRROR, SHADOW, CROWD, ECHO, STALKER_VARIANT and MINER send no
                        // chat message; the only sign of success is the result 1.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.WATCHER);
                        return 1;
                    })
                )
                .then(Commands.literal("mirror")
                    .executes(ctx -> {
                        // Silent leaf for MIRROR: spawn call, then result 1.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.MIRROR);
                        return 1;
                    })
                )
                .then(Commands.literal("shadow")
                    .executes(ctx -> {
                        // This doppelganger shadow leaf is separate from the top-level /calsavan
                        // shadow, which only sets willpower to 0.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.SHADOW);
                        return 1;
                    })
                )
                .then(Commands.literal("crowd")
                    .executes(ctx -> {
                        // Silent leaf for CROWD; distinct from witness crowd, which calls
                        // WitnessSpawner.forceCrowd.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.CROWD);
                        return 1;
                    })
                )
                .then(Commands.literal("echo")
                    .executes(ctx -> {
                        // Silent leaf for ECHO: spawn call, then result 1.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.ECHO);
                        return 1;
                    })
                )
                .then(Commands.literal("stalker")
                    .executes(ctx -> {
                        // The literal stalker maps to STALKER_VARIANT, not to the separate
                        // /calsavan stalker entity branch.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.STALKER_VARIANT);
                        return 1;
                    })
                )
                .then(Commands.literal("miner")
                    .executes(ctx -> {
                        // Silent leaf for MINER: spawn call, then result 1.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        com.calsavan.horror.DoppelgangerHandler.forceSpawn(p,
                            p.serverLevel(),
                            com.calsavan.horror.DoppelgangerHandler.DoppelgangerType.MINER);
                        return 1;
                    })
                )
            )

            // ── Witness / The Crowd ───────────────────────────────────────────
            .then(Commands.literal("witness")
                .executes(ctx -> {
                    // A bare /calsavan witness behaves like witness hollow: both pass variant 0
                    // and differ only in the message text.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    com.calsavan.horror.WitnessSpawner.forceSpawn(p, p.serverLevel(), 0);
                    ctx.getSource().sendSuccess(
                        () -> Component.literal("👁 Witness (Hollow) spawned — it's watching you.").withStyle(ChatFormatting.DARK_GRAY), false);
                    return 1;
                })
                .then(Commands.literal("hollow")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // Variant 0 again, matching the bare witness command.
                        com.calsavan.horror.WitnessSpawner.forceSpawn(p, p.serverLevel(), 0);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("👁 Witness (Hollow) spawned.").withStyle(ChatFormatting.DARK_GRAY), false);
                        return 1;
                    })
                )
                .then(Commands.literal("twin")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // Variant 1 is the twin, the only other numeric variant passed here.
                        com.calsavan.horror.WitnessSpawner.forceSpawn(p, p.serverLevel(), 1);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("👁👁 Witness (Twin) spawned — two eyes this time.").withStyle(ChatFormatting.GRAY), false);
                        return 1;
                    })
                )
                .then(Commands.literal("crowd")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // The crowd uses its own method, forceCrowd, instead of a variant number.
                        com.calsavan.horror.WitnessSpawner.forceCrowd(p, p.serverLevel());
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("👁👁👁 The Crowd spawned — they surround you.").withStyle(ChatFormatting.RED), false);
                        return 1;
                    })
                )
            )

            // ── Maze Stalker ───────────────────────────────────────────────────
            .then(Commands.literal("stalker")
                .executes(ctx -> {
                    // Spawns a maze stalker directly, without going through a horror event
                    // manager.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // serverLevel() gives the level the player is in, so the stalker appears in
                    // the sender's dimension.
                    net.minecraft.server.level.ServerLevel level = p.serverLevel();
                    // Spawn 8 blocks directly ahead of the player
                    net.minecraft.world.phys.Vec3 look = p.getLookAngle();
                    // BlockPos.containing floors each coordinate. The player's own y is kept with
                    // no height lookup, unlike the Pale Man helper, which snaps to the surface.
                    net.minecraft.core.BlockPos spawnPos = net.minecraft.core.BlockPos.containing(
                        p.getX() + look.x * 8, p.getY(), p.getZ() + look.z * 8);
                    // create returns null when the entity cannot be built; this branch then sends
                    // nothing but still returns 1.
                    MazeStalkerEntity stalker = ModEntityTypes.MAZE_STALKER.get().create(level);
                    if (stalker != null) {
                        // Adding 0.5 centres the entity on the block's x and z.
                        stalker.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                        // The target UUID is set before addFreshEntity, so the stalker enters the
                        // world already tied to the sender.
                        stalker.setTargetPlayerUUID(p.getUUID());
                        // The entity is configured first and only then added, so it never exists
                        // in the world unpositioned.
                        level.addFreshEntity(stalker);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("👁 Stalker spawned! Don't look away...")
                                .withStyle(ChatFormatting.DARK_RED), false);
                    }
                    // Returns 1 even when create returned null and nothing spawned.
                    return 1;
                })
            )

            // ── Soul Eater ─────────────────────────────────────────────────────
            .then(Commands.literal("souleater")
                .executes(ctx -> {
                    // Same placement scheme as the stalker, but 10 blocks out instead of 8.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    net.minecraft.server.level.ServerLevel level = p.serverLevel();
                    // As with the stalker, look pitch shortens the horizontal distance, so the
                    // real offset is 10 blocks only when looking level.
                    net.minecraft.world.phys.Vec3 look = p.getLookAngle();
                    net.minecraft.core.BlockPos spawnPos = net.minecraft.core.BlockPos.containing(
                        p.getX() + look.x * 10, p.getY(), p.getZ() + look.z * 10);
                    // A null from create is skipped silently, and 1 is still returned.
                    SoulEaterEntity eater = ModEntityTypes.SOUL_EATER.get().create(level);
                    if (eater != null) {
                        // Centred on the block, at the player's own height.
                        eater.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                        // The target UUID is set before adding, as with the stalker.
                        eater.setTargetPlayerUUID(p.getUUID());
                        level.addFreshEntity(eater);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("💀 Soul Eater spawned 10 blocks ahead — run.")
                                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
                    }
                    // Returns 1 on both the spawned and the null path.
                    return 1;
                })
            )

            // ── Story system ───────────────────────────────────────────────────

            .then(Commands.literal("story")

                .then(Commands.literal("status")
                    .executes(ctx -> {
                        // Story commands act on the sender's own stage; there is no player
                        // argument.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // The stage is read once and captured by both message suppliers below, so
                        // both lines describe the same stage.
                        StoryStage stage = StoryProgressManager.getStage(p);
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("Story stage: " + stage.index + " — " + stage.displayName)
                                .withStyle(ChatFormatting.DARK_RED), false);
                        // The description goes on a second, grey italic line under the index and
                        // name.
                        ctx.getSource().sendSuccess(() ->
                            Component.literal(stage.description)
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
                        return 1;
                    })
                )

                .then(Commands.literal("stage")
                    .then(Commands.argument("index", IntegerArgumentType.integer(0, 7))
                        .executes(ctx -> {
                            // The index argument is bounded 0 to 7 at parse time, so fromIndex
                            // only receives values in that range.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            int idx = IntegerArgumentType.getInteger(ctx, "index");
                            StoryStage target = StoryStage.fromIndex(idx);

                            // Direct set — sets the stage marker exactly (no sequential requirement)
                            StoryProgressManager.setStage(p, target);

                            // Update the journal to reflect this stage
                            StoryJournalHandler.updateJournalInInventory(p, target);
                            // Letters are unlocked up to and including the target, the same order
                            // next, prev and goto use.
                            UnsentLettersHandler.unlockLettersUpTo(p, target);

                            // The message reports only the new stage's display name.
                            ctx.getSource().sendSuccess(() ->
                                Component.literal("Stage set to " + target.displayName)
                                    .withStyle(ChatFormatting.DARK_RED), false);
                            return 1;
                        })
                    )
                )

                .then(Commands.literal("crystal")
                    .executes(ctx -> {
                        // Hands the crystal over through CrystalOfResolveItem and sends no
                        // feedback of its own.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        CrystalOfResolveItem.giveCrystalTo(p);
                        return 1;
                    })
                )

                .then(Commands.literal("choose")
                    .then(Commands.literal("fight")
                        .executes(ctx -> {
                            // Same calls as /calsavan-choose fight, but behind the permission-2
                            // requirement.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            FinalChoiceHandler.chooseFight(p);
                            return 1;
                        })
                    )
                    .then(Commands.literal("rest")
                        .executes(ctx -> {
                            // Same call as /calsavan-choose rest, behind the permission-2
                            // requirement.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            FinalChoiceHandler.chooseRest(p);
                            return 1;
                        })
                    )
                )

                .then(Commands.literal("journal")
                    .executes(ctx -> {
                        // Adds a new journal built for the current stage, instead of updating one
                        // already held as the stage commands do.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        StoryStage stage = StoryProgressManager.getStage(p);
                        // createJournal receives the stage, so the new journal matches the
                        // player's stage at the time of the call.
                        p.getInventory().add(StoryJournalHandler.createJournal(stage));
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("Journal added.").withStyle(ChatFormatting.DARK_RED), false);
                        return 1;
                    })
                )

                .then(Commands.literal("next")
                    .executes(ctx -> {
                        // Advances one stage, clamped at 7.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        StoryStage cur = StoryProgressManager.getStage(p);
                        // Math.min caps at 7: from index 3 the next is 4, and from 7 it stays 7,
                        // which still re-runs the stage, journal and letter calls.
                        int nextIdx = Math.min(cur.index + 1, 7);
                        StoryStage next = StoryStage.fromIndex(nextIdx);
                        // The same three-step update as stage and goto: set stage, refresh
                        // journal, unlock letters.
                        StoryProgressManager.setStage(p, next);
                        StoryJournalHandler.updateJournalInInventory(p, next);
                        UnsentLettersHandler.unlockLettersUpTo(p, next);
                        // The message shows index, name and description of the new stage in one
                        // line.
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("→ " + next.index + ": " + next.displayName + " — " + next.description)
                                .withStyle(ChatFormatting.DARK_RED), false);
                        return 1;
                    })
                )

                .then(Commands.literal("prev")
                    .executes(ctx -> {
                        // Steps back one stage, clamped at 0.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        StoryStage cur = StoryProgressManager.getStage(p);
                        // Math.max floors at 0: from 4 the previous is 3, and from 0 it stays 0
                        // while still running the updates below.
                        int prevIdx = Math.max(cur.index - 1, 0);
                        StoryStage prev = StoryStage.fromIndex(prevIdx);
                        StoryProgressManager.setStage(p, prev);
                        // The journal is rewritten for the earlier stage.
                        StoryJournalHandler.updateJournalInInventory(p, prev);
                        // unlockLettersUpTo is called with the lower stage too; the call only
                        // names an upper bound.
                        UnsentLettersHandler.unlockLettersUpTo(p, prev);
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("← " + prev.index + ": " + prev.displayName + " — " + prev.description)
                                .withStyle(ChatFormatting.GRAY), false);
                        return 1;
                    })
                )

                .then(Commands.literal("reset")
                    .executes(ctx -> {
                        // Unlike /calsavan-choose reset-confirm, this reset has no RESOLVED check
                        // and runs from any stage.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // The same fullReset call as reset-confirm, so both paths reset the story
                        // the same way.
                        StoryProgressManager.fullReset(p);
                        // The text states the result is DENIAL with all flags cleared; that
                        // describes what fullReset is expected to leave.
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("Story fully reset to DENIAL. All flags cleared.")
                                .withStyle(ChatFormatting.YELLOW), false);
                        return 1;
                    })
                )

                .then(Commands.literal("goto")
                    .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Suggestions are the enum constant names lowercased, built by walking
                            // every StoryStage value.
                            for (StoryStage s : StoryStage.values()) builder.suggest(s.name().toLowerCase());
                            // buildFuture completes the suggestions for Brigadier's tab
                            // completion.
                            return builder.buildFuture();
                        })
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            // The typed name is uppercased so lowercase input matches the enum
                            // constant names; for example descent becomes DESCENT.
                            String name = StringArgumentType.getString(ctx, "name").toUpperCase();
                            StoryStage target;
                            // valueOf throws IllegalArgumentException when no constant has that
                            // exact name; that is caught to send a failure instead of an error.
                            try { target = StoryStage.valueOf(name); }
                            catch (IllegalArgumentException e) {
                                // The error echoes the uppercased name, followed by a fixed list
                                // of the valid stage names written by hand.
                                ctx.getSource().sendFailure(Component.literal("Unknown stage '" + name + "'. Valid: denial, intrusion, descent, defiance, unraveling, despair, revelation, resolved"));
                                // Returns 0 before any state is touched, so a bad name changes
                                // nothing.
                                return 0;
                            }
                            // From here goto behaves like stage with an index: set, journal,
                            // letters.
                            StoryProgressManager.setStage(p, target);
                            StoryJournalHandler.updateJournalInInventory(p, target);
                            UnsentLettersHandler.unlockLettersUpTo(p, target);
                            // The message shows the target's index and display name.
                            ctx.getSource().sendSuccess(() ->
                                Component.literal("Jumped to " + target.index + ": " + target.displayName)
                                    .withStyle(ChatFormatting.DARK_RED), false);
                            return 1;
                        })
                    )
                )

                .then(Commands.literal("list")
                    .executes(ctx -> {
                        // Prints every stage and marks the sender's current one.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // cur is read once before the loop, so all lines compare against the same
                        // stage.
                        StoryStage cur = StoryProgressManager.getStage(p);
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("── Story Stages ──").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
                        // values() returns the enum constants in declaration order, so stages are
                        // listed in that order.
                        for (StoryStage s : StoryStage.values()) {
                            // isCurrent is a fresh local each pass, which lets the supplier below
                            // capture it; the supplier is evaluated later, not at this line.
                            boolean isCurrent = (s == cur);
                            ctx.getSource().sendSuccess(() -> {
                                // The current stage gets an arrow prefix and gold colour; all
                                // others get two spaces and grey, so the columns line up.
                                String prefix = isCurrent ? "► " : "  ";
                                ChatFormatting color = isCurrent ? ChatFormatting.GOLD : ChatFormatting.GRAY;
                                return Component.literal(prefix + s.index + ": " + s.displayName + " — " + s.description)
                                    .withStyle(color);
                            }, false);
                        }
                        // Always 1; the listing has no failure path once a player is found.
                        return 1;
                    })
                )

            )

        );

        // ── Pale Man ──────────────────────────────────────────────────────
        // /calsavan paleman chase   — spawns in chase mode
        // /calsavan paleman stare   — spawns in staring mode
        // /calsavan paleman         — defaults to chase mode
        dispatcher.register(Commands.literal("calsavan")
            .requires(src -> src.hasPermission(2))
            .then(Commands.literal("paleman")
                .then(Commands.literal("chase")
                    .executes(ctx -> spawnPaleMan(ctx.getSource(), false)))
                .then(Commands.literal("stare")
                    .executes(ctx -> spawnPaleMan(ctx.getSource(), true)))
                .executes(ctx -> spawnPaleMan(ctx.getSource(), false))
            )
        );
    }

    // ── Pale Man spawn helper ─────────────────────────────────────────────
    private static int spawnPaleMan(net.minecraft.commands.CommandSourceStack source,
                                    boolean staringMode) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Spawns a Pale Man 12 blocks from the sender in a random horizontal direction, snapped to
        // the surface, targeting the sender and in stare or chase mode as passed in. It returns 0
        // after sendFailure if the entity cannot be created, otherwise 1.
        ServerPlayer player = source.getPlayerOrException();
        // The cast to ServerLevel holds because commands run on the server, where the player's
        // level is a ServerLevel.
        net.minecraft.server.level.ServerLevel level =
            (net.minecraft.server.level.ServerLevel) player.level();

        // Random direction, 12 blocks out, placed on the surface
        double angle  = level.getRandom().nextDouble() * Math.PI * 2;
        double dist   = 12.0;
        // With dist 12 the offset lies on a circle of radius 12: an angle of pi/2 gives cos 0 and
        // sin 1, so x is unchanged and z grows by 12.
        double spawnX = player.getX() + Math.cos(angle) * dist;
        double spawnZ = player.getZ() + Math.sin(angle) * dist;

        // getHeightmapPos keeps x and z and replaces y with the surface height under
        // MOTION_BLOCKING_NO_LEAVES, so leaves are not counted as ground and the passed y does not
        // matter.
        net.minecraft.core.BlockPos spawnPos = level.getHeightmapPos(
            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            new net.minecraft.core.BlockPos((int) spawnX, (int) player.getY(), (int) spawnZ));

        // Unlike the stalker and soul eater branches, a null from create is reported as a failure.
        PaleManEntity paleMan = ModEntityTypes.PALE_MAN.get().create(level);
        if (paleMan == null) {
            source.sendFailure(Component.literal("Failed to create PaleManEntity."));
            return 0;
        }

        // Centred on the block at surface height, with yaw and pitch both 0.
        paleMan.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0, 0);
        // The target and mode are set before addFreshEntity, so the entity joins the world already
        // configured.
        paleMan.setTargetPlayer(player.getUUID());
        paleMan.setStaringMode(staringMode);
        // Added only after all setup calls, so nothing sees a half-configured entity.
        level.addFreshEntity(paleMan);

        // The mode decides both the word in the message and its colour: grey for stare, dark red
        // for chase.
        source.sendSuccess(() -> Component.literal(
            "👻 Pale Man spawned (" + (staringMode ? "stare" : "chase") + " mode) 12 blocks away.")
            .withStyle(staringMode ? ChatFormatting.GRAY : ChatFormatting.DARK_RED), false);
        return 1;
    }

    /**
     * Shared feedback for the horror event branches: sends one purple success line naming the
     * event and returns 1, so a caller can return its result directly.
     */
    private static int sendTriggered(CommandSourceStack source, String eventType) {
        // The text is built inside a supplier, and false keeps it from being broadcast to other
        // operators.
        source.sendSuccess(
            () -> Component.literal("⚡ " + eventType + " horror event triggered!")
               .withStyle(ChatFormatting.DARK_PURPLE), false);
        // Always 1, which is why the named-event branches return 0 themselves on an unknown name
        // instead of calling this.
        return 1;
    }
}
