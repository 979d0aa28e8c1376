// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** One run of styled text, as a font splits a component into lines. */
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override
            public String text() {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
