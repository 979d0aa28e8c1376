package com.calsavan.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A full-screen overlay presenting readable memory flavour text.
 *
 * <p>Pressing ESC or clicking anywhere closes it.
 *
 * <p>Each note entry has a {@code TITLE} and a {@code TEXT} indexed by
 * {@code noteId}. The screen draws a parchment-style panel centred on
 * screen with a semi-transparent dark overlay behind it.
 */
public class MemoryNoteScreen extends Screen {

    // ── Note content ──────────────────────────────────────────────────────────

    private static final String[] TITLES = {
        "— Kitchen —",
        "— Living Room —",
        "— Bedside —",
        "— Pinned to the Wall —",
        "— Left in a Book —",
        "— On the Floor —",
        "— Study Desk —",
        "— Bathroom Cabinet —",
        "— In the Frame —",
        "",   // 9 – Hidden attic wall
        "",   // 10 – Eli's drawing note
    };

    /**
     * Index-aligned with TITLES: entry n of each array belongs to note n, so add or remove entries
     * in both together. Notes 9 and 10 are drawn by their own methods and never read their title.
     */
    private static final String[] TEXTS = {
        // 0 – Kitchen
        "We finally finished the garden. Eli helped plant the sunflowers"
        + " — he was so serious about it, kept checking if they were straight.\n\n"
        + "They're not straight. They're perfect.\n\n"
        + "I think this is the happiest I've been in a long time.\n\n"
        + "— M",

        // 1 – Living Room
        "You've been gone three weeks. I keep setting three plates.\n\n"
        + "Eli asked when you're coming back. I told him soon.\n\n"
        + "I don't know if that's a lie yet.",

        // 2 – Bedside
        "The doctor said it's normal to feel this way. That grief doesn't"
        + " follow a schedule.\n\n"
        + "I put your jacket in the closet. I couldn't keep looking at it on"
        + " the hook.\n\n"
        + "I think about calling you every single day.",

        // 3 – Wall pin note
        "Eli drew you again today. He still gets your hair wrong."
        + " I didn't correct him.\n\n"
        + "He says he's not scared of the dark anymore. He said you told him"
        + " something was watching but it wouldn't hurt him if he was brave.\n\n"
        + "I don't remember you saying that.\n\n"
        + "When did you say that?",

        // 4 – Book page
        "I found the letters you never sent.\n\n"
        + "I read all of them.\n\n"
        + "I wish you'd sent them.",

        // 5 – On the floor
        "Don't open that door.\n\n"
        + "Whatever you hear, it's not what you think.\n\n"
        + "Please. Just go.",

        // 6 – Study desk
        "I keep starting this.\n\n"
        + "I don't know what I want to say. I don't know if it matters anymore"
        + " whether I say it.\n\n"
        + "The house is too quiet. Eli hasn't —\n\n"
        // intentional cut-off
        + "                                          [the rest of the page is blank]",

        // 7 – Bathroom cabinet
        "Patient: M. Caldwell\n"
        + "Prescribed: Haloperidol 5mg — twice daily\n"
        + "Physician: Dr. R. Vane\n"
        + "Date: 14 / 03\n\n"
        + "[the word REFUSED is circled in red ink, three times]",

        // 8 – Empty picture frame
        "Us at the lake. Before.\n\n"
        + "[There is no photograph. Only the caption, folded and tucked into"
        + " the empty frame.]",

        // 9 – Hidden attic wall scrawl
        "I HEARD IT TOO",

        // 10 – Eli's drawing note
        "daddy i drawed you a pikchur\n\n"
        + "it is you and me and mummy at the lake\n\n"
        + "i left the lite on so you can find us\n\n"
        + "plese come home\n\n"
        + "love eli",
    };

    // ── State ─────────────────────────────────────────────────────────────────

    private final int noteId;
    /**
     * Scales every alpha on this screen. It is 0 until the first tick, so fills drawn before then
     * are fully transparent.
     */
    private float openAnim = 0f;   // 0 → 1 (fully open)
    private int   tickCount = 0;

    private static final int PAPER_W = 260;
    private static final int PAPER_H = 220;
    private static final int PADDING = 18;
    /**
     * 224 px, the wrap width for body lines: the paper width less the padding on both sides.
     */
    private static final int TEXT_WIDTH = PAPER_W - PADDING * 2;

    // ── Constructor ───────────────────────────────────────────────────────────

    public MemoryNoteScreen(int noteId) {
        super(Component.literal("Note"));
        // Only the upper end is clamped, so any id past the last entry shows note 10.
        this.noteId = Math.min(noteId, TEXTS.length - 1);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        tickCount++;
        // At 20 ticks per second this reaches 1 on tick 12; tick 6 gives 0.5. It only advances
        // here, so partialTick does not smooth it.
        openAnim = Math.min(1f, tickCount / 12f);   // animates open over ~0.6 s
    }

    /**
     * Suppress the default blur / dark overlay Minecraft renders for all screens.
     * We draw our own dark overlay inside {@link #render}.
     */
    @Override
    public void renderBackground(GuiGraphics gfx, int mx, int my, float pt) {
        // intentionally empty — we control our own darkness
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Attic wall scrawl — no paper panel, just red text on a dark background
        if (noteId == 9) {
            // Notes 9 and 10 skip the parchment panel and its title. Each path still calls
            // super.render so widgets draw on top.
            renderAtticScrawl(gfx);
            super.render(gfx, mouseX, mouseY, partialTick);
            return;
        }
        // Eli's drawing note — wobbly crayon look
        if (noteId == 10) {
            renderEliNote(gfx);
            super.render(gfx, mouseX, mouseY, partialTick);
            return;
        }

        int cx = this.width  / 2;
        int cy = this.height / 2;

        // Top-left corner of the 260 x 220 panel centred on screen. On a 400 x 300 GUI this is
        // (70, 40).
        int px = cx - PAPER_W / 2;
        int py = cy - PAPER_H / 2;

        // ── Darkness overlay ─────────────────────────────────────────────────
        int dimAlpha = (int)(openAnim * 160);
        // Alpha only with RGB 0: plain black that reaches 160/255 opacity when fully open.
        gfx.fill(0, 0, this.width, this.height, dimAlpha << 24);

        // ── Paper background ──────────────────────────────────────────────────
        float pa = openAnim;
        // Alpha in the top byte over a fixed parchment RGB, fully opaque once open.
        int paperColor = ((int)(pa * 255) << 24) | 0xD4C48A;
        gfx.fill(px, py, px + PAPER_W, py + PAPER_H, paperColor);

        // Slightly darker border
        int shadowColor = ((int)(pa * 80) << 24) | 0x1A1200;
        // Four 3 px strips laid inside the paper's bounds, so the border covers the paper edge
        // rather than enlarging the panel.
        gfx.fill(px,            py,            px + PAPER_W, py + 3,        shadowColor); // top
        gfx.fill(px,            py + PAPER_H-3, px + PAPER_W, py + PAPER_H, shadowColor); // bottom
        gfx.fill(px,            py,            px + 3,       py + PAPER_H, shadowColor); // left
        gfx.fill(px + PAPER_W-3, py,           px + PAPER_W, py + PAPER_H, shadowColor); // right

        // ── Text ─────────────────────────────────────────────────────────────
        int textAlpha = (int)(openAnim * 255);
        int titleColor = (textAlpha << 24) | 0x3A2800;
        int bodyColor  = (textAlpha << 24) | 0x2A1E00;
        // The hint peaks at alpha 140, so it stays fainter than the body text.
        int hintColor  = ((int)(openAnim * 140) << 24) | 0x6B5020;

        Font f = Minecraft.getInstance().font;

        // Title
        gfx.drawCenteredString(f, TITLES[noteId], cx, py + PADDING, titleColor);

        // Underline
        int divColor = ((int)(openAnim * 120) << 24) | 0x5A3E10;
        // 1 px rule 12 px below the title's top edge, spanning the padded width.
        gfx.fill(px + PADDING, py + PADDING + 12, px + PAPER_W - PADDING, py + PADDING + 13, divColor);

        // Body — word-wrapped line by line
        String raw = TEXTS[noteId];
        // Body starts 20 px below the title, 7 px under the rule.
        int bodyY = py + PADDING + 20;
        // Split into lines on "\n", then wrap each individually; empty lines add a gap
        String[] paragraphs = raw.split("\n");
        for (String para : paragraphs) {
            if (para.isEmpty()) {
                bodyY += f.lineHeight;
                continue;
            }
            var lines = f.split(
                    net.minecraft.network.chat.Component.literal(para), TEXT_WIDTH);
            for (var line : lines) {
                // A line whose bottom would pass py + 202 is skipped, which keeps the body above
                // the close hint drawn at that same y. The break only leaves this paragraph. Later
                // paragraphs hit the same test, so nothing further is drawn.
                if (bodyY + f.lineHeight > py + PAPER_H - PADDING) break;
                gfx.drawString(f, line, px + PADDING, bodyY, bodyColor, false);
                bodyY += f.lineHeight + 1;
            }
        }

        // Close hint
        gfx.drawCenteredString(f,
                net.minecraft.network.chat.Component.literal("[ click anywhere to close ]"),
                cx, py + PAPER_H - PADDING, hintColor);

        super.render(gfx, mouseX, mouseY, partialTick);
    }

    // ── Attic wall scrawl (noteId 9) ─────────────────────────────────────────

    /**
     * Renders the wall scrawl — a single message in shaky red crayon letters
     * against a nearly black background. No paper, no panel.
     * The message is drawn several times at small offsets around the centre
     * to make it look hand-written rather than typeset.
     */
    private void renderAtticScrawl(GuiGraphics gfx) {
        float pa = openAnim;

        // Dark overlay so background fades out
        int bgAlpha = (int)(pa * 240);
        // Near-opaque (240/255) very dark red backdrop, so far less of the game shows through than
        // behind the parchment note.
        gfx.fill(0, 0, this.width, this.height, (bgAlpha << 24) | 0x050202);

        Font f = Minecraft.getInstance().font;
        int cx = this.width  / 2;
        int cy = this.height / 2;

        int textAlpha = (int)(pa * 255);
        // Red crayon colour with a darker shadow colour
        int redColor    = (textAlpha << 24) | 0xAA1111;
        int darkRed     = (textAlpha << 24) | 0x550808;

        // Reads TEXTS[9] directly; TITLES[9] is never drawn.
        String msg = TEXTS[9];

        // Offset shadow copies first, then offset red copies (poor-man's handwriting)
        gfx.drawCenteredString(f, msg, cx + 2, cy - 5, darkRed);
        gfx.drawCenteredString(f, msg, cx - 1, cy + 2, darkRed);
        gfx.drawCenteredString(f, msg, cx + 1, cy,     darkRed);
        // Later draws land on top, so the red copies come after the dark ones. The ±20 px copies
        // smear the message sideways.
        gfx.drawCenteredString(f, msg, cx,     cy - 6, redColor);
        gfx.drawCenteredString(f, msg, cx,     cy + 6, redColor);
        gfx.drawCenteredString(f, msg, cx - 20, cy,    redColor);
        gfx.drawCenteredString(f, msg, cx + 20, cy,    redColor);

        // Centre line — most legible
        gfx.drawCenteredString(f, msg, cx, cy, (textAlpha << 24) | 0xFF2222);

        // Very faint close hint below
        int hintAlpha = (int)(pa * 100);
        // The hint sits 40 px below centre and peaks at alpha 100, fainter than the message.
        gfx.drawCenteredString(f,
            Component.literal("[ click to leave ]"),
            cx, cy + 40, (hintAlpha << 24) | 0x441111);
    }

    // ── Eli's drawing note (noteId 10) ───────────────────────────────────────

    /**
     * Renders Eli's crayon letter on a pinkish parchment. Each line is drawn
     * with a small horizontal offset to give the hand-drawn, shaky-line feel.
     * The paper has a 3-pixel crayon-coloured border.
     */
    private void renderEliNote(GuiGraphics gfx) {
        float pa = openAnim;

        int cx = this.width  / 2;
        int cy = this.height / 2;

        // Slightly smaller paper for this note
        int pw = 240;
        int ph = 210;
        // Fixed 240 x 210 panel, 20 px narrower and 10 px shorter than PAPER_W x PAPER_H. This
        // layout uses its own literal offsets, not PADDING.
        int px = cx - pw / 2;
        int py = cy - ph / 2;

        // Kid-drawn paper: pale pink background
        int bgAlpha = (int)(pa * 255);
        int paperColor = (bgAlpha << 24) | 0xF5D8D8;
        gfx.fill(px, py, px + pw, py + ph, paperColor);

        // Crayon-coloured border
        int borderAlpha = (int)(pa * 160);
        int borderColor = (borderAlpha << 24) | 0xC47A7A;
        gfx.fill(px,        py,        px + pw, py + 3,    borderColor);
        gfx.fill(px,        py + ph-3, px + pw, py + ph,   borderColor);
        gfx.fill(px,        py,        px + 3,  py + ph,   borderColor);
        gfx.fill(px + pw-3, py,        px + pw, py + ph,   borderColor);

        Font f = Minecraft.getInstance().font;

        int titleAlpha = (int)(pa * 255);
        int titleColor = (titleAlpha << 24) | 0x9B3A3A;
        int bodyColor  = (titleAlpha << 24) | 0x5A2020;
        int hintColor  = ((int)(pa * 120) << 24) | 0x9B5555;

        // Title
        gfx.drawCenteredString(f, Component.literal("— a letter from Eli —"), cx, py + 14, titleColor);

        // Underline
        gfx.fill(px + 16, py + 26, px + pw - 16, py + 27, ((int)(pa * 100) << 24) | 0xC47A7A);

        // Body — draw each line with a small horizontal offset to look hand-drawn
        String[] paragraphs = TEXTS[10].split("\n");
        // Body starts 34 px below the top, 7 px under the underline at py + 27.
        int bodyY = py + 34;
        int lineN = 0;
        for (String para : paragraphs) {
            if (para.isEmpty()) {
                bodyY += f.lineHeight;
                continue;
            }
            // Wrap width 208 px: the panel width less 16 px on each side.
            var lines = f.split(net.minecraft.network.chat.Component.literal(para), pw - 32);
            for (var line : lines) {
                // Slight pixel wobble cycling every three lines to give shaky crayon look
                int wobble = (lineN % 3 == 0) ? -1 : (lineN % 3 == 1) ? 1 : 0;
                gfx.drawString(f, line, px + 16 + wobble, bodyY, bodyColor, false);
                // Lines step lineHeight + 2, one pixel more than in the parchment layout.
                bodyY += f.lineHeight + 2;
                lineN++;
            }
        }

        // Close hint
        gfx.drawCenteredString(f,
            Component.literal("[ click to close ]"),
            cx, py + ph - 14, hintColor);
    }

    /** Close on click anywhere. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any mouse button closes the note, and returning true consumes the click.
        onClose();
        return true;
    }

    /** Don't pause the game. */
    @Override
    public boolean isPauseScreen() {
        // The world keeps running behind the note.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
}
