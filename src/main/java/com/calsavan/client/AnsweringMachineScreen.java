package com.calsavan.client;

import com.calsavan.network.AnsweringMachinePlayedPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The answering machine in the Memory house.
 *
 * Plays the one recorded message: its lines appear one after another.
 * When the last line has played the server is told (AnsweringMachinePlayedPayload),
 * once. ESC, or a click once the message has ended, closes it.
 */
public class AnsweringMachineScreen extends Screen {

    private static final String[] MESSAGE = {
        "You have one saved message.",
        "",
        "\"...hey. It's me.\"",
        "\"Eli asked if you'd call tonight. I said maybe.\"",
        "\"I don't know why I keep calling this number.\"",
        "\"The sunflowers came back this year. All of them.\"",
        "\"...we left the light on.\"",
        "\"Come home when you're ready.\"",
        "",
        "End of message.",
    };

    private static final int LINE_TICKS = 40;   // 2 seconds per line
    private static final int PANEL_W    = 300;
    private static final int PANEL_H    = 190;

    private int     tickCount = 0;
    private int     shown     = 0;              // lines shown so far
    private boolean played    = false;

    public AnsweringMachineScreen() {
        super(Component.literal("Answering Machine"));
    }

    @Override
    public void tick() {
        super.tick();
        tickCount++;
        if (shown < MESSAGE.length && tickCount % LINE_TICKS == 0) {
            shown++;
        }
        if (shown == MESSAGE.length && !played) {
            played = true;
            PacketDistributor.sendToServer(new AnsweringMachinePlayedPayload());
        }
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float delta) {}

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int cx = this.width  / 2;
        int px = cx - PANEL_W / 2;
        int py = this.height / 2 - PANEL_H / 2;

        // ── Dark room, dim panel ─────────────────────────────────────────────
        gfx.fill(0, 0, this.width, this.height, 0xC0000000);
        gfx.fill(px, py, px + PANEL_W, py + PANEL_H, 0xE0080808);

        // ── Message light: blinks while playing, steady once done ───────────
        boolean lit = played || (tickCount / 10) % 2 == 0;
        gfx.fill(px + 12, py + 12, px + 18, py + 18, lit ? 0xFFCC2222 : 0xFF330808);
        gfx.drawString(font, played ? "0 new messages" : "PLAYING", px + 24, py + 11, 0xFF777777, false);

        // ── The lines played so far ──────────────────────────────────────────
        int y = py + 36;
        for (int i = 0; i < shown; i++) {
            int color = MESSAGE[i].startsWith("\"") ? 0xFFBBBBBB : 0xFF777777;
            gfx.drawCenteredString(font, MESSAGE[i], cx, y, color);
            y += 13;
        }

        if (played) {
            gfx.drawCenteredString(font, "[ click anywhere to close ]", cx, py + PANEL_H - 16, 0xFF555555);
        }

        super.render(gfx, mouseX, mouseY, partialTick);
    }

    /** Close on a click once the message has ended. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (played) onClose();
        return true;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return true; }
}
