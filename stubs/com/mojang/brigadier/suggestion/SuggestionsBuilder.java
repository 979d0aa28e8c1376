// Stand-in for Brigadier: only what the calsavan mod calls.
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;

    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    public String getRemaining() {
        return remaining;
    }

    /**
     * Drops the text, unlike Brigadier, which records it, so suggestions are always empty.
     */
    public SuggestionsBuilder suggest(String text) {
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions());
    }
}
