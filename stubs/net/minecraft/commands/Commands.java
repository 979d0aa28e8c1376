// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;

import java.util.Locale;

/**
 * The server's command set. Built when the server starts: the host's vanilla commands, then
 * {@link RegisterCommandsEvent} on the game bus for the mods' commands.
 */
public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Only the few vanilla commands below are registered here, where Minecraft registers its
        // full command set.
        registerVanilla(dispatcher);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Host: runs a typed line ({@code /time set day}, the slash optional) as the player. */
    public static void runAsPlayer(ServerPlayer player, String line) {
        CommandSourceStack source = new CommandSourceStack(player.server, player.serverLevel(), player,
            player.getPermissionLevel());
        player.server.getCommands().performPrefixedCommand(source, line);
    }

    /** Runs a command line; a syntax error or a failing command is reported to the source as red lines. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                String here = (cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor)
                    + e.getInput().substring(cursor) + "<--[HERE]";
                source.sendFailure(Component.literal(here));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", input, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    // ── The vanilla commands that the jobs use ──────────────────────────────────

    private static void registerVanilla(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule").requires(s -> s.hasPermission(2));
        // Only boolean rules, and only setting them, are offered here; Minecraft's gamerule also
        // sets integer rules and reports a rule given no value.
        for (GameRules.Key<GameRules.BooleanValue> key : GameRules.booleanKeys()) {
            gamerule.then(literal(key.getId())
                .then(argument("value", BoolArgumentType.bool())
                    .executes(ctx -> {
                        boolean value = BoolArgumentType.getBool(ctx, "value");
                        MinecraftServer server = ctx.getSource().getServer();
                        server.getGameRules().getRule(key).set(value, server);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("Gamerule " + key.getId() + " is now set to: " + value), true);
                        return value ? 1 : 0;
                    })));
        }
        dispatcher.register(gamerule);

        dispatcher.register(literal("time").requires(s -> s.hasPermission(2))
            .then(literal("set")
                .then(literal("day").executes(ctx -> setTime(ctx.getSource(), 1000)))
                .then(literal("night").executes(ctx -> setTime(ctx.getSource(), 13000)))
                .then(argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                    .executes(ctx -> setTime(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "time"))))));

        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(s -> s.hasPermission(2));
        for (GameType mode : GameType.values()) {
            String name = mode.name().toLowerCase(Locale.ROOT);
            // Only the running player changes mode here; Minecraft's gamemode also takes target
            // players.
            gamemode.then(literal(name).executes(ctx -> {
                ctx.getSource().getPlayerOrException().setGameMode(mode);
                ctx.getSource().sendSuccess(() -> Component.literal("Set own game mode to "
                    + Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Mode"), true);
                return 1;
            }));
        }
        dispatcher.register(gamemode);

        dispatcher.register(literal("kill").requires(s -> s.hasPermission(2))
            .executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                player.kill();
                ctx.getSource().sendSuccess(() -> Component.literal("Killed " + player.getName().getString()), true);
                return 1;
            }));

        // Absolute coordinates only, unlike Minecraft's tp, which also takes relative ~ positions
        // and entity targets.
        dispatcher.register(literal("tp").requires(s -> s.hasPermission(2))
            .then(argument("x", DoubleArgumentType.doubleArg())
                .then(argument("y", DoubleArgumentType.doubleArg())
                    .then(argument("z", DoubleArgumentType.doubleArg())
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            ServerPlayer player = source.getPlayerOrException();
                            double x = DoubleArgumentType.getDouble(ctx, "x");
                            double y = DoubleArgumentType.getDouble(ctx, "y");
                            double z = DoubleArgumentType.getDouble(ctx, "z");
                            player.teleportTo(source.getLevel(), x, y, z, player.getYRot(), player.getXRot());
                            source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                                "Teleported %s to %f, %f, %f", player.getName().getString(), x, y, z)), true);
                            return 1;
                        })))));

        // Only execute in ... run exists here, and it parses the rest as a new line, unlike
        // Minecraft's execute, which has many subcommands and redirects into the whole command
        // tree.
        dispatcher.register(literal("execute").requires(s -> s.hasPermission(2))
            .then(literal("in")
                .then(argument("dimension", DimensionArgument.dimension())
                    .then(literal("run")
                        .then(argument("command", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                ServerLevel level = DimensionArgument.getDimension(ctx, "dimension");
                                String rest = StringArgumentType.getString(ctx, "command");
                                int offset = ctx.getInput().length() - rest.length();
                                try {
                                    return dispatcher.execute(rest, ctx.getSource().withLevel(level));
                                } catch (CommandSyntaxException e) {
                                    if (e.getInput() == null) {
                                        throw e;
                                    }
                                    throw new CommandSyntaxException(e.getRawMessage(), ctx.getInput(),
                                        offset + e.getCursor());
                                }
                            }))))));
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setDayTime(time);
        }
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time % 24000;
    }
}
