/*
 * Shows a centered panel over a dark overlay with two buttons; Leave sends a
 * MemoryDoorResponsePayload carrying true and Stay sends one carrying false, then the screen
 * closes. Each tick advances a counter that drives openAnim from 0 to 1, and render scales every
 * overlay, border and text alpha by it so the whole panel fades in together. The game keeps
 * running while it is open, and the empty renderBackground leaves all dimming to render's own
 * overlay.
 */
package com.calsavan.client;

import com.calsavan.network.MemoryDoorResponsePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Memory Door choice screen — lets the player decide to leave or stay.
 * The choice is sent to the server and the screen closes; it cannot be
 * dismissed with Escape.
 */
public class MemoryDoorScreen extends Screen {

    private static final int PANEL_W  = 300;
    private static final int PANEL_H  = 170;
    private static final int BTN_W    = 110;
    private static final int BTN_H    = 26;

    private float openAnim = 0f;
    private int   tickCount = 0;

    public MemoryDoorScreen() {
        super(Component.literal("The Memory"));
    }

    @Override
    protected void init() {
        int cx  = this.width  / 2;
        int cy  = this.height / 2;
        // The button top sits 16 pixels above the panel's bottom edge: with PANEL_H 170 and BTN_H
        // 26 this is cy + 85 - 26 - 16 = cy + 43. render repeats this expression to place the
        // labels, so both must change together.
        int btnY = cy + PANEL_H / 2 - BTN_H - 16;

        // Leave spans cx - 120 to cx - 10 and Stay starts at cx + 10, leaving a 20 pixel gap
        // around the center.
        addRenderableWidget(Button.builder(
                Component.literal("Leave"),
                btn -> respond(true)
        ).bounds(cx - BTN_W - 10, btnY, BTN_W, BTN_H).build());

        addRenderableWidget(Button.builder(
                Component.literal("Stay"),
                btn -> respond(false)
        ).bounds(cx + 10, btnY, BTN_W, BTN_H).build());
    }

    @Override
    public void tick() {
        super.tick();
        tickCount++;
        // The fade is linear and capped: tick 10 gives 0.5, and tick 20 or later stays at 1.
        openAnim = Math.min(1f, tickCount / 20f);
    }

    // ── Background ─────────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float delta) {}

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int cx = this.width  / 2;
        int cy = this.height / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // ── Darkened overlay (fades in) ──────────────────────────────────
        int overlayAlpha = (int)(openAnim * 210);
        // At openAnim 0.5 the overlay alpha is 105 of 255; the colour bits are zero, so it is a
        // black wash.
        gfx.fill(0, 0, this.width, this.height, overlayAlpha << 24 | 0x000000);

        // ── Panel ────────────────────────────────────────────────────────
        float panelAlpha = openAnim * 0.90f;
        // Full open gives (int)(0.9 * 255) = 229, so the panel never becomes fully opaque.
        int bg = (int)(panelAlpha * 255) << 24 | 0x080808;
        gfx.fill(px, py, px + PANEL_W, py + PANEL_H, bg);

        // Thin border
        int borderAlpha = (int)(openAnim * 140);
        int border = borderAlpha << 24 | 0x555555;
        // The four one-pixel fills trace the top, bottom, left and right edges inside the panel
        // bounds.
        gfx.fill(px,          py,          px + PANEL_W,     py + 1,          border);
        gfx.fill(px,          py + PANEL_H - 1, px + PANEL_W, py + PANEL_H,   border);
        gfx.fill(px,          py,          px + 1,     py + PANEL_H,           border);
        gfx.fill(px + PANEL_W - 1, py,     px + PANEL_W, py + PANEL_H,         border);

        // ── Title ────────────────────────────────────────────────────────
        int textAlpha = (int)(openAnim * 255);
        gfx.drawCenteredString(font, Component.literal("You can feel something pulling you back."),
                cx, py + 22, textAlpha << 24 | 0xCCCCCC);

        // ── Divider ──────────────────────────────────────────────────────
        int divAlpha = (int)(openAnim * 90);
        gfx.fill(px + 30, py + 40, px + PANEL_W - 30, py + 41, divAlpha << 24 | 0x888888);

        // ── Body text ────────────────────────────────────────────────────
        gfx.drawCenteredString(font, Component.literal("The world outside is waiting."),
                cx, py + 50, textAlpha << 24 | 0x999999);
        gfx.drawCenteredString(font, Component.literal("But you could stay a little longer."),
                cx, py + 64, (int)(openAnim * 180) << 24 | 0x777777);

        // ── Button labels (above buttons) ────────────────────────────────
        int btnY = cy + PANEL_H / 2 - BTN_H - 16;
        // cx - 55 - 10 = cx - 65 is the midpoint of the Leave button, and the Stay label uses cx +
        // 65, its mirror.
        gfx.drawCenteredString(font, Component.literal("step outside"),
                cx - BTN_W / 2 - 10, btnY - 12, (int)(openAnim * 150) << 24 | 0x888888);
        gfx.drawCenteredString(font, Component.literal("look around"),
                cx + BTN_W / 2 + 10, btnY - 12, (int)(openAnim * 150) << 24 | 0x888888);

        // Called last so the buttons draw over the panel and overlay.
        super.render(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    // ── Networking ──────────────────────────────────────────────────────

    private void respond(boolean leave) {
        // The payload goes out before the screen closes; the buttons offer no other way out.
        PacketDistributor.sendToServer(new MemoryDoorResponsePayload(leave));
        onClose();
    }
}
