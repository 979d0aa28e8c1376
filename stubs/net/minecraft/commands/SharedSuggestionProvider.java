// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> strings, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String string : strings) {
            // Only whole-string prefixes match; the game also matches after each '_'.
            if (string.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(string);
            }
        }
        return builder.buildFuture();
    }
}
