// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;

// A fixed-cell font: every character is CELL_WIDTH wide, lines are lineHeight apart
public class Font {
    public static final int CELL_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        String plain = strip(text);
        return plain.codePointCount(0, plain.length()) * CELL_WIDTH;
    }

    // Word-wraps the text to lines no wider than maxWidth; a word longer than a line is cut
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CELL_WIDTH);
        Style style = text.getStyle();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : strip(text.getString()).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int needed = line.length() == 0 ? word.length() : line.length() + 1 + word.length();
                if (needed > perLine && line.length() > 0) {
                    lines.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                while (line.length() > perLine) {
                    lines.add(FormattedCharSequence.forward(line.substring(0, perLine), style));
                    line.delete(0, perLine);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }

    // Host: text without its formatting codes (a section sign and the code after it)
    public static String strip(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
