/*
 * Shows a closing card that fades in, with its title, title colour and four lines chosen by the
 * ending index passed to the constructor. tick raises openAnim from 0 to 1 over 30 ticks. render
 * scales the alpha of every fill and every text by openAnim, so the darkness, panel and words fade
 * in together. init places the single Close button near the bottom edge of the panel.
 */
package com.calsavan.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * EndingScreen.
 *
 * The closing card shown once the story is resolved, by either path.
 * Its words follow the trait the player's choices leaned toward
 * (PlayerChoiceData.getWinningTrait): 0 resolve, 1 submission, 2 isolation.
 *
 * Closed by its button or by ESC.
 */
public class EndingScreen extends Screen {

    private static final int PANEL_W = 320;
    private static final int PANEL_H = 190;
    private static final int BTN_W   = 120;
    private static final int BTN_H   = 24;

    // ── Text, one entry per trait ────────────────────────────────────────────
    private static final String[] TITLES = {
        "— Resolve —",
        "— Surrender —",
        "— Solitude —",
    };

    /**
     * TITLES, LINES and TITLE_COLORS are all indexed by the same ending value, so a new ending
     * needs an entry in all three. An index outside 0-2 throws ArrayIndexOutOfBoundsException in
     * render.
     */
    private static final String[][] LINES = {
        // 0 – Resolve
        { "You kept standing back up.",
          "Not because it stopped hurting.",
          "Because you would not let it have the last word.",
          "Keep that." },
        // 1 – Submission
        { "You stopped fighting the weight.",
          "Some of it you carried. Some of it you set down.",
          "Letting go is not the same as losing.",
          "You are allowed to rest." },
        // 2 – Isolation
        { "You walked most of it alone.",
          "Nobody saw how far it was.",
          "You got here anyway.",
          "Next time, let someone walk beside you." },
    };

    /**
     * These hold RGB only; render ORs the fading alpha into the top byte.
     */
    private static final int[] TITLE_COLORS = { 0xCC4444, 0x44AACC, 0x999999 };

    // ── State ─────────────────────────────────────────────────────────────────
    private final int ending;
    private float openAnim  = 0f;
    private int   tickCount = 0;

    public EndingScreen(int ending) {
        super(Component.literal("The End"));
        this.ending = ending;
    }

    @Override
    protected void init() {
        int cx = this.width  / 2;
        int cy = this.height / 2;
        // The button's y is the panel bottom minus the button height minus a 14 margin. On a
        // screen 240 high, cy is 120, so y is 120 + 95 - 24 - 14 = 177, and the button sits inside
        // the panel, which ends at 215.
        addRenderableWidget(Button.builder(Component.literal("Close"), btn -> onClose())
                .bounds(cx - BTN_W / 2, cy + PANEL_H / 2 - BTN_H - 14, BTN_W, BTN_H)
                .build());
    }

    @Override
    public void tick() {
        super.tick();
        tickCount++;
        // The fade is linear: at tick 15 openAnim is 0.5, and from tick 30 on it stays at 1.
        openAnim = Math.min(1f, tickCount / 30f);
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float delta) {}

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int cx = this.width  / 2;
        int cy = this.height / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // ── Darkness, then the panel ─────────────────────────────────────────
        gfx.fill(0, 0, this.width, this.height, (int)(openAnim * 220) << 24);
        // The cast and shift bind before the OR, so at openAnim 1 the panel colour is 0xE6070707,
        // an alpha of 230.
        gfx.fill(px, py, px + PANEL_W, py + PANEL_H, (int)(openAnim * 230) << 24 | 0x070707);

        // ── Title and divider ────────────────────────────────────────────────
        int ta = (int)(openAnim * 255);
        gfx.drawCenteredString(font, TITLES[ending], cx, py + 22, ta << 24 | TITLE_COLORS[ending]);
        gfx.fill(px + 30, py + 38, px + PANEL_W - 30, py + 39, (int)(openAnim * 90) << 24 | 0x888888);

        // ── Lines ────────────────────────────────────────────────────────────
        int y = py + 52;
        for (String line : LINES[ending]) {
            gfx.drawCenteredString(font, line, cx, y, ta << 24 | 0xBBBBBB);
            y += 14;
        }

        // This is called last so the Close button is drawn over the panel.
        super.render(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return true; }
}
