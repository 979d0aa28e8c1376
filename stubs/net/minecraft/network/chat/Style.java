// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Without an equals, two styles with the same settings differ here unless they are one object; the
 * game's Style compares its fields.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined,
                  Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(Boolean b) {
        return new Style(color, bold, b, underlined, strikethrough, obfuscated);
    }

    public Style withStrikethrough(Boolean b) {
        return new Style(color, bold, italic, underlined, b, obfuscated);
    }

    /** Applies one formatting code, as ChatFormatting does on a component. */
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

}
