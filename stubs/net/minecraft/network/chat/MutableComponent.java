// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;

/**
 * Equality is identity here, since equals is not overridden; in the game two components with the
 * same contents, style and siblings are equal.
 */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** Own text, without siblings: the literal, or the translated key. */
    public String getContentString() {
        return key == null ? text : Language.translate(key, args);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(getContentString());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent append(Component other) {
        siblings.add(other);
        return this;
    }

    public MutableComponent append(String other) {
        return append(Component.literal(other));
    }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        this.style = s;
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }
}
