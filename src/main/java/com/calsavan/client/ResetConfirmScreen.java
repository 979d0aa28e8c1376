/*
 * Shows a pausing confirmation dialog for restarting the story, with two buttons in a fixed-size
 * panel centred in the window. Each tick moves openAnim from 0 to 1 over 18 ticks, and render
 * scales the backdrop, panel, gold border, divider and text alpha by that value, so the dialog
 * fades in. Escape is ignored, so the dialog only closes through one of its two buttons, and only
 * the confirming one notifies the server.
 */
package com.calsavan.client;

import com.calsavan.network.ConfirmResetPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * RESET CONFIRMATION SCREEN
 *
 * Asks the player if they truly want to begin the story again.
 *
 * On confirm:
 *   → Sends ConfirmResetPayload to the server
 *   → Closes the screen
 */
public class ResetConfirmScreen extends Screen {

    private static final int PANEL_W = 380;
    private static final int PANEL_H = 220;
    private static final int BTN_W   = 150;
    private static final int BTN_H   = 28;
    /**
     * Distance from the panel's bottom edge up to the top of the button row; with 28 px buttons
     * this leaves 18 px of panel below them.
     */
    private static final int BTN_Y_OFFSET = 46;

    /**
     * Fade progress in 0 to 1, written only by tick and read by every fill and string colour in
     * render.
     */
    private float openAnim  = 0f;
    private int   tickCount = 0;

    public ResetConfirmScreen() {
        super(Component.literal("Begin Again?"));
    }

    @Override
    protected void init() {
        // width and height are already set when init runs, and init runs again on resize, so the
        // buttons are re-centred whenever the window changes size.
        int cx = width / 2;
        int cy = height / 2;

        // For a 240 px tall window, cy is 120, the panel spans 10 to 230 and btnY is 120 + 110 -
        // 46 = 184, so the buttons end at 212.
        int btnY = cy + PANEL_H / 2 - BTN_Y_OFFSET;

        // Confirm button — the restless label
        addRenderableWidget(Button.builder(
                Component.literal("❖  Begin Again"),
                btn -> confirm()
        ).bounds(cx - BTN_W - 10, btnY, BTN_W, BTN_H)
         .tooltip(Tooltip.create(Component.literal(
                 "Reset the story to the beginning.\n" +
                 "Your permanent effect will be removed.")))
         .build());

        // Back button — keep the resolution
        addRenderableWidget(Button.builder(
                Component.literal("Stay"),
                btn -> Minecraft.getInstance().setScreen(null)
        ).bounds(cx + 10, btnY, BTN_W, BTN_H)
         .tooltip(Tooltip.create(Component.literal("Keep your resolution.")))
         .build());
    }

    @Override
    public void tick() {
        super.tick();
        tickCount++;
        // Tick 9 gives 0.5; from tick 18 on the value stays clamped at 1.
        openAnim = Math.min(1f, tickCount / 18f);
    }

    // ── Background ────────────────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Background is drawn in render() so it stays beneath the panel
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int cx = width  / 2;
        int cy = height / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Darker than normal — more ceremony
        float bgAlpha = 0.85f + openAnim * 0.08f;
        // The backdrop darkens from alpha 216 (0.85) to 237 (0.93) as openAnim goes from 0 to 1;
        // the shift binds tighter than the OR, so alpha lands in the top byte.
        gfx.fill(0, 0, width, height, (int)(bgAlpha * 255) << 24 | 0x000000);

        // Panel background — cold, muted black
        float panelAlpha = openAnim * 0.88f;
        // Panel alpha starts at 0, so the panel is invisible on the first frame, and reaches 224
        // when fully open.
        gfx.fill(px, py, px + PANEL_W, py + PANEL_H,
                ((int)(panelAlpha * 255) << 24) | 0x06050A);

        // Golden edge keyline — this is a permanent choice
        int edgeAlpha = (int)(openAnim * 160);
        int edgeCol   = (edgeAlpha << 24) | 0x887700;
        // Four one-pixel strips trace the top, bottom, left and right edges, overlapping at the
        // corners.
        gfx.fill(px,               py,               px + PANEL_W, py + 1,           edgeCol);
        gfx.fill(px,               py + PANEL_H - 1, px + PANEL_W, py + PANEL_H,     edgeCol);
        gfx.fill(px,               py,               px + 1,       py + PANEL_H,      edgeCol);
        gfx.fill(px + PANEL_W - 1, py,               px + PANEL_W, py + PANEL_H,     edgeCol);

        // Symbol
        int ta = (int)(openAnim * 255);
        String icon = "❖";
        // Each string is centred by subtracting half its pixel width from cx and is drawn without
        // a shadow.
        gfx.drawString(font, icon,
                cx - font.width(icon) / 2, py + 16,
                (ta << 24) | 0xCCBB44, false);

        // Title
        String title = "The crystal grows warm again.";
        gfx.drawString(font, title,
                cx - font.width(title) / 2, py + 34,
                (ta << 24) | 0xBBA833, false);

        // Divider
        int divAlpha = (int)(openAnim * 90);
        gfx.fill(cx - 130, py + 50, cx + 130, py + 51, (divAlpha << 24) | 0x776655);

        // Body — the Calsavan question returns
        String f1 = "The question does not change.";
        String f2 = "Only you do.";
        int col   = (ta << 24) | 0x888888;
        gfx.drawString(font, f1, cx - font.width(f1) / 2, py + 60, col, false);
        gfx.drawString(font, f2, cx - font.width(f2) / 2, py + 74, col, false);

        // Warning line — in a dull amber
        String warn = "Your permanent effect will be removed.";
        gfx.drawString(font, warn,
                cx - font.width(warn) / 2, py + 104,
                (ta << 24) | 0x775544, false);

        // Called last so the buttons are drawn over the panel fills.
        super.render(gfx, mouseX, mouseY, partialTick);
    }

    @Override public boolean isPauseScreen()       { return true; }
    /**
     * Escape does nothing here, leaving the two buttons as the only way out.
     */
    @Override public boolean shouldCloseOnEsc()     { return false; }

    // ── Action ────────────────────────────────────────────────────────────────

    private void confirm() {
        // The payload carries no fields; its arrival alone tells the server the player confirmed.
        PacketDistributor.sendToServer(new ConfirmResetPayload());
        Minecraft.getInstance().setScreen(null);
    }
}
