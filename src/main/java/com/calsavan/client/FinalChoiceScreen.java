package com.calsavan.client;

import com.calsavan.network.FinalChoiceResponsePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * FinalChoiceScreen.
 *
 * A minimal, near-empty screen shown when the Crystal of Resolve appears.
 *
 *   - The screen is nearly black. Not hostile — just empty.
 *   - The game is not paused and keeps running behind it.
 *   - Two buttons: FIGHT and REST. Nothing else.
 *
 * On a choice: sends FinalChoiceResponsePayload to the server and closes.
 */
public class FinalChoiceScreen extends Screen {

    // ── Colours ───────────────────────────────────────────────────────────────
    private static final int BG_COLOR        = 0xD0000000; // nearly opaque black
    private static final int PANEL_W         = 320;
    private static final int PANEL_H         = 200;
    private static final int BTN_W           = 130;
    private static final int BTN_H           = 28;
    /**
     * Button tops sit 50 px above the panel bottom, so with BTN_H 28 there are 22 px of panel left
     * below the buttons.
     */
    private static final int BTN_Y_OFFSET    = 50; // from panel bottom

    // ── Text ──────────────────────────────────────────────────────────────────
    private static final Component TITLE_LINE =
            Component.literal("— The Crystal hums in your hand —");

    /** Short, spare flavour text. Not a lore dump. */
    private static final Component FLAVOUR_1 =
            Component.literal("It asks a question only you can answer.");
    private static final Component FLAVOUR_2 =
            Component.literal("There is no wrong answer.");

    private static final Component BTN_FIGHT_LABEL =
            Component.literal("⚔  Fight");
    private static final Component BTN_REST_LABEL =
            Component.literal("✦  Rest");

    private static final Component BTN_FIGHT_HOVER =
            Component.literal("Face yourself. End this.");
    private static final Component BTN_REST_HOVER =
            Component.literal("Rest. There is no shame in resting.");

    // ── State ─────────────────────────────────────────────────────────────────
    private float  openAnim  = 0.0f;   // 0→1 fade in
    private int    tickCount = 0;

    public FinalChoiceScreen() {
        super(Component.literal("Crystal of Resolve"));
    }

    @Override
    protected void init() {
        // init() runs again when the window is resized, so button positions are always derived
        // from the current width and height.
        int cx  = this.width  / 2;
        int cy  = this.height / 2;
        int pT  = cy - PANEL_H / 2;

        // Example: on a 480-tall GUI, cy is 240, pT is 140 and btnY is 290. render() repeats this
        // formula for the sub-labels, so the two must stay in step.
        int btnY = pT + PANEL_H - BTN_Y_OFFSET;

        // FIGHT — left button
        this.addRenderableWidget(Button.builder(BTN_FIGHT_LABEL, btn -> choose(true))
                .bounds(cx - BTN_W - 8, btnY, BTN_W, BTN_H)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(BTN_FIGHT_HOVER))
                .build());

        // REST — right button
        this.addRenderableWidget(Button.builder(BTN_REST_LABEL, btn -> choose(false))
                .bounds(cx + 8, btnY, BTN_W, BTN_H)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(BTN_REST_HOVER))
                .build());
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        tickCount++;
        // Reaches 1 after 18 ticks (about 0.9 s at 20 ticks per second). The min keeps it at 1
        // from then on while tickCount keeps rising.
        openAnim = Math.min(1.0f, tickCount / 18.0f);
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float delta) {
        // Suppress the default blurred background; render() draws its own
        // near-black vignette instead.
    }

    /**
     * Fills are drawn first and super.render last, so the buttons sit on top. Because
     * renderBackground is empty, super.render adds no blur over these fills.
     */
    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float delta) {
        int cx = this.width  / 2;
        int cy = this.height / 2;
        int pL = cx - PANEL_W / 2;
        int pT = cy - PANEL_H / 2;

        // ── Full-screen near-black vignette ───────────────────────────────────
        float bgAlpha = 0.88f + openAnim * 0.06f;
        // Alpha byte goes from 224 (0.88 × 255) on the first frame to 239 (0.94 × 255) once fully
        // open. RGB stays black.
        int bgColor = ((int)(bgAlpha * 255) << 24) | 0x000000;
        gfx.fill(0, 0, this.width, this.height, bgColor);

        // ── Panel ─────────────────────────────────────────────────────────────
        float pa = openAnim * 0.88f;
        // Panel alpha starts at 0 and ends at 224, so the panel is invisible until the first tick.
        int panelColor = ((int)(pa * 255) << 24) | 0x050305;
        gfx.fill(pL, pT, pL + PANEL_W, pT + PANEL_H, panelColor);

        // Thin border — barely perceptible
        int borderAlpha = (int)(openAnim * 180);
        int borderColor = (borderAlpha << 24) | 0x6b0000;
        gfx.fill(pL,             pT,             pL + PANEL_W, pT + 1,          borderColor);
        gfx.fill(pL,             pT + PANEL_H-1, pL + PANEL_W, pT + PANEL_H,    borderColor);
        gfx.fill(pL,             pT,             pL + 1,       pT + PANEL_H,    borderColor);
        gfx.fill(pL + PANEL_W-1, pT,             pL + PANEL_W, pT + PANEL_H,    borderColor);

        // ── Text ──────────────────────────────────────────────────────────────
        int ta = (int)(openAnim * 255);
        int titleColor   = (ta << 24) | 0xaa2222;
        int textColor    = (ta << 24) | 0x888888;
        int buttonColor  = (ta << 24) | 0xdddddd;

        gfx.drawCenteredString(this.font, TITLE_LINE, cx, pT + 24, titleColor);
        gfx.drawCenteredString(this.font, FLAVOUR_1, cx, pT + 44, textColor);
        gfx.drawCenteredString(this.font, FLAVOUR_2, cx, pT + 56, textColor);

        // ── Subtle divider ────────────────────────────────────────────────────
        int divAlpha = (int)(openAnim * 120);
        gfx.fill(pL + 24, pT + 70, pL + PANEL_W - 24, pT + 71,
                (divAlpha << 24) | 0x6b0000);

        // ── Button labels above buttons ───────────────────────────────────────
        // (The buttons themselves are rendered by super.render via addRenderableWidget)
        // We add small descriptive sub-labels drawn manually above them.
        int btnY = pT + PANEL_H - BTN_Y_OFFSET;
        // Centres over the buttons. The left button spans cx-138 to cx-8, so its centre is cx-73;
        // the right button's centre is cx+73. Labels sit 16 px above the button tops.
        gfx.drawCenteredString(this.font,
                Component.literal("⚔ Confront it."),
                cx - BTN_W / 2 - 8, btnY - 16,
                (ta << 24) | 0xcc4444);
        gfx.drawCenteredString(this.font,
                Component.literal("✦ Let it go."),
                cx + BTN_W / 2 + 8, btnY - 16,
                (ta << 24) | 0x44aacc);

        // ── Pulsing shimmer — centre top ──────────────────────────────────────
        int sx = cx;
        int sy = pT + 16;
        // Pulse runs 0..1 with a period of 2π/0.12 ≈ 52 ticks. It uses the integer tickCount, so
        // it steps once per tick rather than per frame.
        double pulse = Math.sin(tickCount * 0.12) * 0.5 + 0.5;
        int dotAlpha = (int)(openAnim * pulse * 80);
        // 10×2 px bar whose alpha never exceeds 80.
        gfx.fill(sx - 5, sy, sx + 5, sy + 2, (dotAlpha << 24) | 0x8833cc);

        // ── Widgets (buttons) ─────────────────────────────────────────────────
        super.render(gfx, mouseX, mouseY, delta);
    }

    /**
     * Returning false keeps the integrated server ticking in singleplayer while the screen is
     * open.
     */
    @Override
    public boolean isPauseScreen() {
        // Do NOT pause — the game continues.
        return false;
    }

    /**
     * Within this class the screen closes only through choose(), so each close from these buttons
     * sends exactly one payload.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        // ESC does nothing; a choice has to be made.
        return false;
    }

    // ── Response ──────────────────────────────────────────────────────────────

    private void choose(boolean fight) {
        // true means FIGHT and false means REST. The payload is sent before the screen is cleared.
        PacketDistributor.sendToServer(new FinalChoiceResponsePayload(fight));
        // Close right away; the server decides what follows.
        Minecraft.getInstance().setScreen(null);
    }
}
