// Stand-in for Brigadier: only what the calsavan mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** One node of the command tree: the root, a literal word, or a typed argument. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final boolean literal;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    private CommandNode(String name, boolean literal, ArgumentType<?> type, Command<S> command,
                        Predicate<S> requirement) {
        this.name = name;
        this.literal = literal;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public static <S> CommandNode<S> root() {
        return new CommandNode<>("", false, null, null, s -> true);
    }

    public static <S> CommandNode<S> literal(String name, Command<S> command, Predicate<S> requirement) {
        return new CommandNode<>(name, true, null, command, requirement);
    }

    public static <S> CommandNode<S> argument(String name, ArgumentType<?> type, Command<S> command,
                                              Predicate<S> requirement) {
        return new CommandNode<>(name, false, type, command, requirement);
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; a child of the same name is merged (its command replaced, its children added). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }

    /** Reads this node's text at the reader's cursor; an argument's value goes into {@code arguments}. */
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (literal) {
            int end = start + name.length();
            if (end <= reader.getString().length() && reader.getString().startsWith(name, start)
                && (end == reader.getString().length() || reader.getString().charAt(end) == ' ')) {
                reader.setCursor(end);
                return;
            }
            throw new CommandSyntaxException("Expected literal " + name, reader.getString(), start);
        }
        // Only the parsed value goes into the map, keyed by name; Brigadier records a parsed
        // argument with its text range in a context builder.
        Object value = type.parse(reader);
        arguments.put(name, value);
    }
}
