// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

/** Who runs a command: a player (or the server console when player is null), in a level, with a permission level. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, player, permissionLevel);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored in this stub; in Minecraft it also sends the message to operators
     * and the server log when the game rules allow.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(message.copy().withStyle(ChatFormatting.RED));
    }

    private void sendSystemMessage(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[server] " + message.getString());
        }
    }
}
