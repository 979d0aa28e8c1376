// Stand-in for Brigadier: only what the calsavan mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = CommandNode.root();

    /**
     * Unlike Brigadier, which returns the node it just built, this returns the node now in the
     * tree, which is the earlier node when a command of the same name is merged into it.
     */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> built = command.build();
        root.addChild(built);
        return root.getChild(built.getName());
    }

    /** Parses {@code input} over the tree and runs the command at the node reached. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parse.cursor < input.length()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.get(0);
            }
            if (parse.node == root) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor);
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, parse.cursor);
        }
        Command<S> command = parse.node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor);
        }
        // Nodes here have no redirects or forks, so only the command at the node reached runs,
        // once, and its return value is the result; Brigadier can also run forked and redirected
        // commands.
        return command.run(new CommandContext<>(source, input, parse.arguments));
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                            List<CommandSyntaxException> errors) {
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments) {
        String input = original.getString();
        int cursor = original.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                        input, reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (reader.getCursor() + 1 < input.length()) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, childArguments));
            } else {
                potentials.add(new Parse<>(child, childArguments, reader.getCursor(), List.of()));
            }
        }
        if (potentials.isEmpty()) {
            return new Parse<>(node, arguments, cursor, errors);
        }
        Parse<S> best = potentials.get(0);
        for (Parse<S> candidate : potentials) {
            if (better(candidate, best, input.length())) {
                best = candidate;
            }
        }
        return best;
    }

    private static boolean better(Parse<?> a, Parse<?> b, int length) {
        boolean aDone = a.cursor >= length;
        boolean bDone = b.cursor >= length;
        if (aDone != bDone) {
            return aDone;
        }
        return a.errors.isEmpty() && !b.errors.isEmpty();
    }

    /** A literal child matching the next word is the only one tried; otherwise every argument child. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        String word = space < 0 ? remaining : remaining.substring(0, space);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral()) {
                if (child.getName().equals(word)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }
}
