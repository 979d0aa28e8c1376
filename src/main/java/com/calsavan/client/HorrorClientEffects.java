package com.calsavan.client;

import com.calsavan.Config;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerHeartTypeEvent;

/**
 * Client-side horror visual effects driven by the server's willpower score.
 *
 * Camera shake, FOV distortion, movement scrambling, music suppression and
 * ambient silences are gated by willpower in their handlers. Stage-based
 * visual effects (fog, overlay) fade toward targets chosen by the current
 * stage index.
 */
@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT)
public class HorrorClientEffects {

    /**
     * Default before the first sync. 75 is at or above UNEASY, so no willpower-gated effect runs
     * until the server sends a value.
     */
    private static int clientWillpower = 75;

    // Threshold boundaries for per-effect gating
    private static final int THRESHOLD_CALM     = 80;
    private static final int THRESHOLD_UNEASY   = 50; // camera shake / FOV / vignette kick in below this
    private static final int THRESHOLD_PARANOID = 25; // movement scramble, withered hearts, ambient silence

    /**
     * Advances once per camera-angle computation, and only while shake is active. The shake phase
     * therefore follows frame rate, not game ticks, and pauses above the threshold.
     */
    private static long frameTick = 0;
    private static int stumbleTicks = 0;
    /**
     * Counted down per GUI render frame in onRenderGui, not per client tick.
     */
    private static int flashTicks = 0;
    private static final Random RANDOM = new Random();

    // Audio lying state
    private static int silenceTicks = 0;
    /**
     * Only starts counting down after silenceTicks reaches 0, so silences are separated by at
     * least 200 + 400 ticks.
     */
    private static int silenceCooldown = 0;

    // Screen flash countdown
    private static int screenFlashTicks = 0;

    // Stage 1 reveal — brief white wash over the screen.
    private static int worldBrighteningTicks = 0;
    private static final int WORLD_BRIGHTENING_DURATION = 60; // 3 seconds

    // Stage 2 escalation — music is suppressed while this timer runs.
    private static int endAmbienceCorruptTicks = 0;
    /**
     * 800 ticks = 40 seconds.
     */
    private static final int END_AMBIENCE_CORRUPT_DURATION = 40 * 20;

    /**
     * Trigger a screen flash for ticks (20 ticks/sec).
     */
    public static void triggerScreenFlash(int ticks) {
        // Overwrites any running flash rather than extending it. Zero or negative shows nothing.
        screenFlashTicks = ticks;
    }

    /**
     * Stage transition effects — one-shot visuals and audio fired on phase
     * transitions.
     */
    public static void onStageEffect(int effectId) {
        // Only ids 0 and 1 do anything. Repeating an id restarts its timer from full.
        if (effectId == 0) {
            // Stage 1 reveal — white brightening
            worldBrighteningTicks = WORLD_BRIGHTENING_DURATION;
        } else if (effectId == 1) {
            // Stage 2 escalation — start the music suppression timer
            endAmbienceCorruptTicks = END_AMBIENCE_CORRUPT_DURATION;
            // Brief silence at transition
            SoundManager sm = Minecraft.getInstance().getSoundManager();
            // This cut happens even when musicSilenceEnabled is off. Only the later music blocking
            // in onSelectMusic checks that setting.
            sm.stop(null, SoundSource.AMBIENT);
            sm.stop(null, SoundSource.MUSIC);
        }
    }

    // Track previous tier for backwards warning
    private static int previousTier = 0; // 0=calm, 1=uneasy, 2=paranoid, 3=broken
    private static int warningPulseTicks = 0; // ticks remaining on the warning flash

    // ── Stage-based atmosphere state ─────────────────────────────────────
    // These track which stage we're in and how fog/overlay are blending.

    private static int clientStageIndex = 0; // 0-7

    // Per-stage screen overlay alpha targets. Fades slowly.
    private static final float[] STAGE_OVERLAY_ALPHA = {
            0.00f,
            0.00f,
            0.10f,
            0.20f,
            0.35f,
            0.52f,
            0.40f,
            0.00f,
    };
    private static float currentOverlayAlpha = 0f;
    /**
     * 0 to the 0.52 peak takes about 174 ticks (roughly 8.7 seconds).
     */
    private static final float OVERLAY_FADE_SPEED = 0.003f; // per tick

    // Per-stage fog blend intensity (how much fog shifts toward dark/cold).
    private static final float[] STAGE_FOG_BLEND = {
            0.00f,
            0.00f,
            0.12f,
            0.22f,
            0.38f,
            0.55f,
            0.45f,
            0.00f,
    };
    private static float currentFogBlend = 0f;
    /**
     * 0 to the 0.55 peak takes about 92 ticks (roughly 4.6 seconds).
     */
    private static final float FOG_FADE_SPEED = 0.006f; // per tick

    /**
     * Called from the network handler when the server syncs willpower.
     * Also detects tier transitions for the "backwards warning".
     */
    public static void setClientWillpower(int wp) {
        int oldWp = clientWillpower;
        // Clamped to 0..100, so tierFor and every intensity formula see an in-range value.
        clientWillpower = Math.max(0, Math.min(100, wp));

        // Compares against the previous clamped value. A higher tier number means worse.
        int oldTier = tierFor(oldWp);
        int newTier = tierFor(clientWillpower);

        // Only worsening pulses. A jump across several tiers still pulses once, and recovery never
        // pulses.
        if (newTier > oldTier) {
            // Worsening! Trigger warning pulse
            warningPulseTicks = 30; // ~1.5 seconds
        }
        previousTier = newTier;
    }

    public static int getClientWillpower() {
        return clientWillpower;
    }

    public static void setClientStage(int stageIndex) {
        // Clamped to 0..7 so it can always index the 8-entry stage arrays.
        clientStageIndex = Math.max(0, Math.min(7, stageIndex));
    }

    private static int tierFor(int wp) {
        // 80+ calm, 50–79 uneasy, 25–49 paranoid, below 25 broken.
        if (wp >= THRESHOLD_CALM) return 0;
        if (wp >= THRESHOLD_UNEASY) return 1;
        if (wp >= THRESHOLD_PARANOID) return 2;
        return 3;
    }

    // Linear interpolation for fog blending
    private static float lerp(float a, float b, float t) {
        // t = 0 returns a, t = 1 returns b.
        return a + (b - a) * t;
    }

    // ─────────────────────────────────────────────────────────────────────
    // 1. Ambient sound silencing
    //    Below PARANOID, occasionally stops ambient sound and music for
    //    200 ticks, followed by a cooldown.
    // ─────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Intermittent ambient silencing
        if (silenceTicks > 0) {
            // Silence and cooldown run one after the other, never together.
            silenceTicks--;
        } else if (silenceCooldown > 0) {
            silenceCooldown--;
        } else if (clientWillpower < THRESHOLD_PARANOID && RANDOM.nextFloat() < 0.005f) {
            // 200 ticks = 10 seconds. At a 0.005 roll per tick, it takes about 200 eligible ticks
            // on average to start.
            silenceTicks = 200;
            // 400–599 ticks, counted only after the silence ends.
            silenceCooldown = 400 + RANDOM.nextInt(200);

            // Sounds already playing are cut here once. After that, only music selection is
            // blocked, via onSelectMusic.
            SoundManager sm = Minecraft.getInstance().getSoundManager();
            sm.stop(null, SoundSource.AMBIENT);
            sm.stop(null, SoundSource.MUSIC);
        }

        // Warning pulse decay
        if (warningPulseTicks > 0) warningPulseTicks--;

        // ── Per-stage fog blending ───────────────────────────────────────
        float targetFogBlend = STAGE_FOG_BLEND[Math.min(clientStageIndex, 7)];
        // Steps at most FOG_FADE_SPEED per tick and clamps at the target, so it never overshoots
        // or oscillates.
        if (currentFogBlend < targetFogBlend) {
            currentFogBlend = Math.min(targetFogBlend, currentFogBlend + FOG_FADE_SPEED);
        } else {
            currentFogBlend = Math.max(targetFogBlend, currentFogBlend - FOG_FADE_SPEED);
        }

        // ── Per-stage screen overlay fade ────────────────────────────────
        // Step overlay alpha toward the target for the current stage.
        float targetOverlay = STAGE_OVERLAY_ALPHA[Math.min(clientStageIndex, 7)];
        // Same clamped stepping as the fog, at half the speed.
        if (currentOverlayAlpha < targetOverlay) {
            currentOverlayAlpha = Math.min(targetOverlay, currentOverlayAlpha + OVERLAY_FADE_SPEED);
        } else {
            currentOverlayAlpha = Math.max(targetOverlay, currentOverlayAlpha - OVERLAY_FADE_SPEED);
        }

        // Count down the one-shot effect timers
        if (screenFlashTicks > 0) screenFlashTicks--;
        // Timers drop once per tick, while onRenderGui reads them every frame.
        if (worldBrighteningTicks > 0) worldBrighteningTicks--;
        if (endAmbienceCorruptTicks > 0) endAmbienceCorruptTicks--;
    }

    // ─────────────────────────────────────────────────────────────────────
    // 0. Fog color blending — shifts fog toward dark/cold per stage
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        // At zero blend the vanilla fog colour is left untouched.
        if (currentFogBlend <= 0.0f) return;
        // Don't override fog during an active blood moon
        if (BloodMoonSkyHandler.isBloodMoonActive()) return;

        // Stage-based fog tint: shifts fog toward a bluish-gray
        float targetR = 0.18f, targetG = 0.20f, targetB = 0.30f;
        // Example: at blend 0.55 each channel is 45% original and 55% target.
        event.setRed(lerp(event.getRed(), targetR, currentFogBlend));
        event.setGreen(lerp(event.getGreen(), targetG, currentFogBlend));
        event.setBlue(lerp(event.getBlue(), targetB, currentFogBlend));
    }

    // ─────────────────────────────────────────────────────────────────────
    // 0b. Full-screen stage overlay — tinted semi-transparent layer
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        if (currentOverlayAlpha <= 0.0f) return;
        // Don't draw the overlay during a blood moon
        if (BloodMoonSkyHandler.isBloodMoonActive()) return;

        Minecraft mc = Minecraft.getInstance();
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        GuiGraphics gfx = event.getGuiGraphics();

        // Stage-based tint: blue-gray
        int alpha = (int)(currentOverlayAlpha * 255);
        // ARGB. Alpha goes in the top byte; the lower three bytes give the fixed blue-gray.
        // Example: alpha 0.52 gives 132 (0x84).
        int color = (alpha << 24) | 0x7D0000 | 0x8200 | 0xA5;
        gfx.fill(0, 0, width, height, color);
    }

    // ─────────────────────────────────────────────────────────────────────
    // 1. Camera shake / roll — sine-wave driven, composition.
    //    Shake begins from willpower 49 (UNEASY tier start). Scales to max at 0.
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!Config.cameraShakeEnabled) return;
        // The 0..1 intensity below relies on willpower being under 50. 49 gives 0.02, 25 gives
        // 0.5, 0 gives 1.
        if (clientWillpower >= THRESHOLD_UNEASY) return;
        frameTick++;

        // Scale shake with depth below threshold: 0→1 over the UNEASY range.
        float intensity = 1.0f - (clientWillpower / (float) THRESHOLD_UNEASY);
        double time = frameTick * 0.05;

        // Roll: composite of two incommensurate-period sines.
        float rollAmount = 2.0f * intensity;
        // The weights 0.6 and 0.4 sum to 1, so |roll| never exceeds rollAmount (2 degrees at
        // intensity 1).
        float roll =
                (float)(Math.sin(time * 1.7) * rollAmount * 0.6 +
                        Math.sin(time * 3.1) * rollAmount * 0.4);

        // Pitch: single sine, a quarter of the roll magnitude.
        float pitchAmount = 0.5f * intensity;
        // At most 0.5 degrees at intensity 1.
        float pitch = (float)(Math.sin(time * 2.3) * pitchAmount);

        // Broken tier jitter: adds unpredictability on top of the composite
        if (clientWillpower < THRESHOLD_PARANOID) {
            // At intensity 1 this adds up to ±0.75 degrees roll and ±0.15 degrees pitch per frame.
            roll += (RANDOM.nextFloat() - 0.5f) * intensity * 1.5f;
            pitch += (RANDOM.nextFloat() - 0.5f) * intensity * 0.3f;
        }

        // Added to the incoming angles rather than replacing them, so other camera changes
        // survive.
        event.setRoll(event.getRoll() + roll);
        event.setPitch(event.getPitch() + pitch);
    }

    // ─────────────────────────────────────────────────────────────────────
    // 2. FOV breathing oscillation
    //    Slow, unsettling pulse when willpower < 50. Peak ±3% at 0.
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onComputeFov(ComputeFovModifierEvent event) {
        if (!Config.fovDistortionEnabled) return;
        if (clientWillpower >= THRESHOLD_UNEASY) return;

        float intensity = 1.0f - (clientWillpower / (float) THRESHOLD_UNEASY);
        // Wall-clock time, so the pulse is independent of frame rate and tick rate. Its period is
        // about 4.2 seconds.
        double time = System.currentTimeMillis() / 1000.0;
        float pulse = (float) Math.sin(time * 1.5) * 0.03f * intensity;

        float current = event.getNewFovModifier();
        // Multiplicative. At willpower 0 the modifier swings between 0.97 and 1.03 times its
        // value.
        event.setNewFovModifier(current * (1.0f + pulse));
    }

    // ─────────────────────────────────────────────────────────────────────
    // 3. Movement scrambling — periodic stumble
    //    Active below PARANOID. More frequent at 0.
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!Config.movementScrambleEnabled) return;
        // A stumble in progress keeps its remaining ticks while willpower is at or above PARANOID,
        // and resumes when it drops again.
        if (clientWillpower >= THRESHOLD_PARANOID) return;

        Input input = event.getInput();

        // During a stumble no new stumble is rolled.
        if (stumbleTicks > 0) {
            stumbleTicks--;
            // Forward speed is cut to 30%, and up to ±0.2 sideways drift is added on each update.
            input.forwardImpulse *= 0.3f;
            input.leftImpulse += (RANDOM.nextFloat() - 0.5f) * 0.4f;
            return;
        }

        // Stumble chance scales from 0 at PARANOID up to 1% per input update at 0,
        // and only triggers while the player is moving forward or back.
        float intensity = 1.0f - (clientWillpower / (float) THRESHOLD_PARANOID);
        // Example: willpower 12 gives intensity 0.52, so a 0.52% chance per update.
        if (RANDOM.nextFloat() < 0.01f * intensity) {
            // The roll is consumed even while standing still; it simply has no effect then.
            if (input.forwardImpulse != 0.0f) {
                // Lasts 10–19 input updates.
                stumbleTicks = 10 + RANDOM.nextInt(10);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 4. Music suppression
    //    Music is suppressed during the stage-2 window, during an ambient
    //    silence, and whenever willpower is below 30.
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onSelectMusic(SelectMusicEvent event) {
        // Turning this off disables all three suppressions below, including the stage-2 window.
        if (!Config.musicSilenceEnabled) return;

        // Stage 2 escalation overrides everything else — music is gone for
        // the duration of the corruption window.
        if (endAmbienceCorruptTicks > 0) {
            event.overrideMusic(null);
            return;
        }

        // Honor any active intermittent silence
        if (silenceTicks > 0) {
            event.overrideMusic(null);
            return;
        }

        // Below 30 willpower: total music suppression.
        if (clientWillpower < 30) {
            // This uses its own cutoff of 30, not PARANOID. At 25–29, music is blocked but ambient
            // silences never start.
            event.overrideMusic(null);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 5. Missing hearts (WITHERED type)
    //    Triggers below PARANOID.
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onHeartType(PlayerHeartTypeEvent event) {
        if (!Config.witheredHeartsEnabled) return;
        if (clientWillpower >= THRESHOLD_PARANOID) return;
        event.setType(Gui.HeartType.WITHERED);
    }

    // ─────────────────────────────────────────────────────────────────────
    // 6. Screen darkening
    //    Active below UNEASY. Heaviest at 0 willpower.
    //    Plus rare red flash events, a warning pulse on tier drops and the
    //    stage-1 white wash. The screen flash (ScreenFlashPayload) shows at
    //    any willpower.
    // ─────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        GuiGraphics gfx = event.getGuiGraphics();

        // Screen flash — white wash, fading out over its last ticks
        if (screenFlashTicks > 0) {
            // Full 200 alpha while 8 or more ticks remain, then 175, 150, … 25 over the last 7
            // ticks.
            int flashAlpha = Math.min(200, screenFlashTicks * 25);
            int flashColor = (flashAlpha << 24) | 0xFFFFFF;
            gfx.fill(0, 0, width, height, flashColor);
        }

        // The flash above is drawn before this check. The darkening, warning pulse and white wash
        // below are all skipped when the vignette is disabled.
        if (!Config.screenVignetteEnabled) return;
        if (clientWillpower < THRESHOLD_UNEASY) {
            // Full-screen darkening. At UNEASY it is invisible; it ramps up
            // steadily, peaking at 0.
            float intensity = 1.0f - (clientWillpower / (float) THRESHOLD_UNEASY);
            // Example: willpower 25 gives alpha 40, and willpower 0 gives 80 (about 31% black).
            int alpha = (int)(intensity * 80);
            alpha = Math.max(0, Math.min(alpha, 80));
            if (alpha > 0) {
                int darkColor = (alpha << 24);
                gfx.fill(0, 0, width, height, darkColor);
            }

            // Rare flash events. Red tint gets stronger as willpower drops.
            if (flashTicks > 0) {
                // Decremented per frame, so a red flash lasts 2–3 rendered frames.
                flashTicks--;
                // Ranges from 25 just under UNEASY to 55 at willpower 0.
                int redAlpha = 25 + (int)(intensity * 30);
                int redColor = (redAlpha << 24) | 0xB40000 | 0x1400;
                gfx.fill(0, 0, width, height, redColor);
            } else if (RANDOM.nextFloat() < 0.012f * intensity) {
                // Rolled every frame, so flashes happen more often at higher frame rates.
                flashTicks = 2 + RANDOM.nextInt(2);
            }
        }

        // Warning pulse — red flash on tier transition
        if (warningPulseTicks > 0) {
            // Starts at 1 (alpha 60) and falls to 1/30 (alpha 2) as the counter runs down.
            float pulseProgress = warningPulseTicks / 30.0f;
            int pulseAlpha = (int)(pulseProgress * 60); // fades out over 30 ticks
            int pulseColor = (pulseAlpha << 24) | 0xDC0000 | 0x1E00 | 0x0A;
            gfx.fill(0, 0, width, height, pulseColor);
        }

        // Stage 1 reveal — white screen wash
        // Peaks at the middle of the duration, fades in and out at the edges.
        if (worldBrighteningTicks > 0) {
            // 0 at start, 1 at mid, 0 at end
            float progress = (float) worldBrighteningTicks / WORLD_BRIGHTENING_DURATION;
            // progress falls from 1 to 0 as ticks run down. The shape peaks at 1 when 30 ticks
            // remain, for an alpha of 90.
            float fadeShape = 1.0f - Math.abs(progress - 0.5f) * 2.0f;
            int whiteAlpha = (int)(fadeShape * 90);
            // At the first tick (60 remaining) the shape is 0, so nothing is drawn.
            if (whiteAlpha > 0) {
                int whiteColor = (whiteAlpha << 24) | 0xFF0000 | 0xFF00 | 0xFF;
                gfx.fill(0, 0, width, height, whiteColor);
            }
        }
    }
}
