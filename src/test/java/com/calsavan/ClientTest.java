package com.calsavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.calsavan.client.MoralChoiceScreen;
import com.calsavan.horror.PaleManEntity;
import com.calsavan.network.ScreenFlashPayload;
import com.calsavan.network.StageEffectPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.Music;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Jobs 30-31: HorrorClientEffects' HUD and view effects, the screen flash, the renderers and models.
class ClientTest {
    /**
     * Null when the event's music was null, which is how the tests see "no music".
     */
    static Music music; // what the client's SelectMusicEvent came back with on the last tick

    @BeforeAll
    static void start() {
        // no Shadow Maze pull and no ambient stalker (its moral choice screen would cover the HUD) at low willpower
        Play.startWithConfig("[toggles]\nshadowHunter = false\n[stalker]\nambientSpawnChance = 0.0\n");
        // Registered once for the whole class; every music selection overwrites the field.
        NeoForge.EVENT_BUS.addListener((SelectMusicEvent e) -> music = e.getMusic());
        Play.run("/gamerule doHorrorEvents false", "/gamerule doBloodMoons false", "/gamerule doWillpowerDrain false",
            "/calsavan willpower set 10");
        // the willpower moral choices open once each: answer them so no screen covers the HUD
        for (int i = 0; i < 8; i++) {
            Play.run("tick 20");
            if (Play.game.minecraft().screen instanceof MoralChoiceScreen screen) {
                // Answers with the first button, whatever its label is.
                Play.run("click " + screen.children().get(0).getMessage().getString());
            }
        }
        assertNull(Play.game.minecraft().screen);
    }

    /** Sets the server's willpower and waits for the once-a-second sync to reach the client. */
    static void willpower(int value) {
        // Noon keeps the view bright, so frames taken at different willpower compare; 40 ticks
        // covers two of the once-a-second syncs.
        Play.run("/time set 6000", "/calsavan willpower set " + value, "tick 40");
    }

    /** Sends a payload from the server to the player's client, as the mod's server code does; returns what it printed. */
    static String send(CustomPacketPayload payload) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Whatever the client prints while handling the payload is captured; the finally block
        // restores the console even if sending throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            PacketDistributor.sendToPlayer(Play.game.player(), payload);
        } finally {
            System.setOut(console);
        }
        // Echoed so the captured lines still appear in the test log.
        console.print(printed.toString(StandardCharsets.UTF_8));
        return printed.toString(StandardCharsets.UTF_8);
    }

    static BufferedImage png(String name) {
        // a rare red flash at low willpower covers the next 2-3 frames: those are drawn first
        for (int frame = 0; frame < 3 && Play.clientEffect("flashTicks") > 0; frame++) {
            Play.game.minecraft().renderFrame();
        }
        Play.run("png " + Play.gameDir.resolve(name));
        try {
            return ImageIO.read(Play.gameDir.resolve(name).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int brightness(int rgb) {
        // The sum of red, green and blue, from 0 for black to 765 for white.
        return (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF);
    }

    /** A point in the middle of the screen (the view) and one in the first heart of the health bar. */
    static int middle(BufferedImage img) {
        // A third of the way down keeps the sample off the crosshair at the exact centre.
        return img.getRGB(img.getWidth() / 2, img.getHeight() / 3);
    }

    static int heart(BufferedImage img) {
        // The health bar starts 91 left of centre and 39 above the bottom; +4 moves into the first
        // heart. At 854x480 this samples (340, 445).
        return img.getRGB(img.getWidth() / 2 - 91 + 4, img.getHeight() - 39 + 4);
    }

    @Test
    void lowWillpowerDarkensTheHudAndWithersTheHearts() {
        willpower(90);
        BufferedImage calm = png("wp90.png");
        willpower(10);
        BufferedImage broken = png("wp10.png");
        // The darkening must lower the summed brightness by more than 50 of 765.
        assertTrue(brightness(middle(broken)) < brightness(middle(calm)) - 50, "the darkening fill at 10");
        int red = heart(calm);
        int withered = heart(broken);
        // A red heart: red channel more than three times the blue.
        assertTrue((red >> 16 & 0xFF) > 3 * (red & 0xFF), "a red heart at 90");
        // A grey heart: red no more than twice the blue plus 10.
        assertTrue((withered >> 16 & 0xFF) < 2 * (withered & 0xFF) + 10, "a withered (grey) heart at 10");
    }

    @Test
    void cameraFovMovementAndMusicFollowWillpower() {
        Minecraft mc = Play.game.minecraft();
        willpower(90);
        // Waiting out the longest silence means music has been selected again before it is
        // checked.
        Play.run("tick 200"); // an ambient silence (below 25) lasts up to 200 ticks
        assertEquals(0.0F, mc.getCameraRoll());
        assertEquals(1.0F, mc.getFovModifier());
        assertNotEquals(null, music);
        willpower(10);
        assertNotEquals(0.0F, mc.getCameraRoll());
        assertNotEquals(1.0F, mc.getFovModifier());
        assertNull(music, "no music below 30");
        // holding forward, a stumble cuts the forward impulse to 0.3 (1% a tick at 0, 0.6% at 10)
        boolean stumbled = false;
        Play.run("walk on");
        // At 0.6% a tick, 2000 ticks leave about a 0.994^2000, roughly 6 in a million, chance of
        // never stumbling.
        for (int i = 0; i < 2000 && !stumbled; i++) {
            Play.run("tick 1");
            // Holding forward gives an impulse of 1.0, so anything lower is a stumble.
            stumbled = mc.player.input.forwardImpulse < 1.0F;
        }
        Play.run("walk off");
        assertTrue(stumbled);
    }

    /** How far the frame's middle is from the fog colour drawn under the HUD. */
    static int offFog(BufferedImage img) {
        float[] fog = Play.game.minecraft().getFogColor();
        int rgb = middle(img);
        // Summed per-channel distance from 0 to 765; the fog's 0..1 floats are scaled to 0..255
        // first.
        return Math.abs((rgb >> 16 & 0xFF) - Math.round(fog[0] * 255)) + Math.abs((rgb >> 8 & 0xFF) - Math.round(fog[1] * 255))
            + Math.abs((rgb & 0xFF) - Math.round(fog[2] * 255));
    }

    @Test
    void stagesTintTheOverlayAndFog() {
        willpower(90);
        // The noon fog at stage 0 is the baseline that the tinted fog is compared with.
        float[] fog = Play.game.minecraft().getFogColor();
        Play.run("/time set 18000"); // at night the view is near black, so the overlay's blue-grey shows
        assertTrue(offFog(png("stage0.png")) <= 3, "no overlay at stage 0");
        Play.run("/calsavan story stage 5", "tick 100");
        int overlay = offFog(png("stage5.png"));
        // Back to noon before the fog is read, so the only difference from the baseline is the
        // stage.
        Play.run("/time set 6000", "tick 1");
        float[] tinted = Play.game.minecraft().getFogColor();
        // Stage 0 is restored first, so a failing assert below leaves no stage set for later
        // tests.
        Play.run("/calsavan story stage 0", "tick 200");
        assertTrue(overlay > 60, "the stage overlay over the view");
        // Red-to-blue ratio down by more than 0.02 and the blue channel down by more than 0.2.
        assertTrue(tinted[0] / tinted[2] < fog[0] / fog[2] - 0.02 && tinted[2] < fog[2] - 0.2, "fog shifted toward blue-grey");
    }

    @Test
    void screenFlashAndStageEffectPayloads() {
        willpower(90);
        Play.run("tick 200");
        send(new ScreenFlashPayload(8));
        int flash = middle(png("flash.png"));
        Play.run("tick 8");
        int after = middle(png("after-flash.png"));
        // Above 720 each channel averages over 240, near white.
        assertTrue(brightness(flash) > 720 && brightness(after) < brightness(flash) - 50, "white flash, gone after its ticks");

        // 1: ambient and music stop, and music stays off for the corruption window even at high willpower
        assertNotEquals(null, music);
        String stop = send(new StageEffectPayload(1));
        assertTrue(stop.contains("[sound] stop all in ambient") && stop.contains("[sound] stop all in music"), stop);
        Play.run("tick 1");
        assertNull(music);
        // 800 ticks is 40 seconds at 20 ticks a second.
        Play.run("tick 800");
        assertNotEquals(null, music, "music is selected again after the 40 s window");

        // 0: the white wash, drawn with the low-willpower fills, peaks half-way through its 60 ticks
        willpower(10);
        int dark = middle(png("wash-before.png"));
        send(new StageEffectPayload(0));
        // 30 of the wash's 60 ticks, its peak.
        Play.run("tick 30");
        int wash = middle(png("wash.png"));
        assertTrue(brightness(wash) > brightness(dark) + 60, "white wash");
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyModEntityTypeRendersThroughItsBakedModel() {
        var renderers = Play.game.minecraft().getEntityRenderDispatcher().getRenderers();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!CalsavanMod.MODID.equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace())) {
                continue;
            }
            Entity entity = type.create(Play.game.player().level());
            // A fresh PoseStack is passed below, so the captured vertices are relative to the
            // entity, not to this world position.
            entity.moveTo(0.0, 64.0, 40.0, 0.0F, 0.0F);
            entity.tickCount = 5;
            List<float[]> vertices = new ArrayList<>();
            // Every render type shares one consumer that keeps only the vertex position.
            MultiBufferSource buffers = renderType -> (x, y, z, color, u, v, overlay, light, nx, ny, nz) ->
                vertices.add(new float[] {x, y, z});
            ((EntityRenderer<Entity>) renderers.get(type)).render(entity, 0.0F, 0.0F, new PoseStack(), buffers, 0xF000F0);
            assertFalse(vertices.isEmpty(), type + " drew its model");
            if (entity instanceof PaleManEntity) {
                double low = vertices.stream().mapToDouble(p -> p[1]).min().orElseThrow();
                double high = vertices.stream().mapToDouble(p -> p[1]).max().orElseThrow();
                // The lowest vertex must be within 0.15 of the entity's feet and the highest
                // between 2.6 and 3.0.
                assertTrue(Math.abs(low) < 0.15 && high > 2.6 && high < 3.0, "feet on the ground, 2.9 tall: " + low + ".." + high);
            }
        }
    }
}
