// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

// Draws on a BufferedImage in GUI pixels; colours are ARGB, blended over what is there
public class GuiGraphics {
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();

    // Host: a GuiGraphics drawing on the image
    public GuiGraphics(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(GLYPHS);
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        applyPose();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Formatting codes are stripped here, while the game applies their colours and styles.
        String plain = Font.strip(text);
        int argb = adjustColor(color);
        if (dropShadow) {
            drawGlyphs(plain, x + 1, y + 1, (argb & 0xFCFCFC) >> 2 | argb & 0xFF000000);
        }
        drawGlyphs(plain, x, y, argb);
        return x + font.width(plain) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text.text(), x, y, color);
    }

    // Host: releases the drawing context
    public void flush() {
        // Unlike the game's flush, which only draws the batched buffers and can be called again,
        // this disposes the AWT context, so nothing can be drawn through this object afterwards.
        g.dispose();
    }

    // Text with no alpha bits is drawn opaque, as the game does
    private static int adjustColor(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    private void drawGlyphs(String text, int x, int y, int argb) {
        applyPose();
        g.setColor(new Color(argb, true));
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            g.drawString(new String(Character.toChars(cp)), cx, y + 8);
            // Every glyph advances a fixed cell, while the game's font gives each character its
            // own width.
            cx += Font.CELL_WIDTH;
            i += Character.charCount(cp);
        }
    }

    // The pose's translation and scale in the screen plane
    private void applyPose() {
        float[] origin = pose.transform(0, 0, 0);
        float[] unitX = pose.transform(1, 0, 0);
        float[] unitY = pose.transform(0, 1, 0);
        g.setTransform(new AffineTransform(unitX[0] - origin[0], unitX[1] - origin[1],
                unitY[0] - origin[0], unitY[1] - origin[1], origin[0], origin[1]));
    }
}
