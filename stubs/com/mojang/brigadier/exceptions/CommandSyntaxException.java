// Stand-in for Brigadier: only what the calsavan mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage) {
        this(rawMessage, null, -1);
    }

    /**
     * Brigadier builds the message from a Message and an exception type, so its getRawMessage
     * gives a Message, not a String; stack traces are always off here, where Brigadier lets a
     * setting turn them on.
     */
    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    /** Up to ten characters of input before the cursor, as the game shows them under the error. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (at > 10) {
            builder.append("...");
        }
        builder.append(input, Math.max(0, at - 10), at);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
