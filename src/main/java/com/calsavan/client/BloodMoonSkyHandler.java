package com.calsavan.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side blood moon ("The Dark") atmosphere, switched by the server's BloodMoonPayload.
 *
 * While it is on, the fog turns blood red and a red tint lies over the screen.
 * HorrorClientEffects skips its own stage fog and overlay meanwhile.
 * The state clears when the client leaves the server.
 */
@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT)
public class BloodMoonSkyHandler {

    private static boolean bloodMoonActive = false;

    // Fog colour the blood moon pulls toward, and how far
    private static final float FOG_R = 0.45f, FOG_G = 0.02f, FOG_B = 0.02f;
    private static final float FOG_BLEND = 0.7f;

    // Screen tint: dark red, low alpha
    private static final int TINT_COLOR = (0x38 << 24) | 0x5A0000;

    public static void setBloodMoonActive(boolean active) {
        bloodMoonActive = active;
    }

    public static boolean isBloodMoonActive() {
        return bloodMoonActive;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Red fog
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!bloodMoonActive) return;
        event.setRed(event.getRed() + (FOG_R - event.getRed()) * FOG_BLEND);
        event.setGreen(event.getGreen() + (FOG_G - event.getGreen()) * FOG_BLEND);
        event.setBlue(event.getBlue() + (FOG_B - event.getBlue()) * FOG_BLEND);
    }

    // ─────────────────────────────────────────────────────────────────────
    // Red tint over the screen
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        if (!bloodMoonActive) return;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics gfx = event.getGuiGraphics();
        gfx.fill(0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(), TINT_COLOR);
    }
}
