package com.calsavan;

import static com.calsavan.Play.player;
import static com.calsavan.Play.willpower;
import static com.calsavan.Play.willpowerChange;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsavan.client.HorrorClientEffects;
import com.calsavan.horror.WillpowerManager;

import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 10: willpower drains and restores each second by where the player is and what they hold and wear;
// its tiers, their thresholds and messages; the amulet floors. Rates are the spec defaults (Config).
// Broken is only visited first (tier messages share a cooldown, and a recovery may later bring a relapse).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WillpowerTest {
    // In the stone at y 35: no light, no sky, above the story's depth trigger (y 30). Drains 0.2 + 0.04 a second.
    static final String UNDERGROUND = "/tp 0 35 0";

    @BeforeAll
    static void start() {
        // Only the shadow hunter toggle is set here, so every rate comes from the Config defaults.
        Play.startWithConfig("[toggles]\nshadowHunter = false\n");
        // Time 6000 is noon. Horror events are off, so willpower moves only by the drains and
        // restores under test.
        Play.run("/gamerule doHorrorEvents false", "/time set 6000");
    }

    /**
     * The place comes first, then an empty hand, full hunger and the start value, then the extras.
     * Armour and curios are not reset here, so tests clear them with "wear none" or "curio none".
     */
    static void at(String place, float willpower, String... more) {
        Play.run(place, "hold minecraft:air", "/calsavan hunger set 20", "/calsavan willpower set " + willpower);
        Play.run(more);
    }

    @Test
    @Order(1)
    void tiersFollowTheirThresholds() {
        // Each threshold belongs to the upper tier: 80 is still Calm and 79.9 is already Uneasy.
        float[] values = {100, 80, 79.9f, 50, 49.9f, 25, 24.9f, 0};
        String[] names = {"Calm", "Calm", "Uneasy", "Uneasy", "Paranoid", "Paranoid", "Broken", "Broken"};
        float[] speeds = {1, 1, 1.5f, 1.5f, 2, 2, 3, 3};
        for (int i = 0; i < values.length; i++) {
            Play.run("/calsavan willpower set " + values[i]);
            assertEquals(names[i], WillpowerManager.getTierName(player()), "at " + values[i]);
            assertEquals(speeds[i], WillpowerManager.getSpeedMultiplier(player()), "at " + values[i]);
        }
        // falling into Broken: its title, its slowness; below 25 every drain lands 1.5 times harder
        at(UNDERGROUND, 20);
        float before = willpower();
        String out = Play.run("tick 20");
        // Twenty ticks is one second: 0.24 × 1.5 = 0.36 lost.
        assertEquals(-0.24f * 1.5f, willpower() - before, 1e-3);
        assertTrue(out.contains("[title] "), out);
        assertTrue(player().hasEffect(MobEffects.MOVEMENT_SLOWDOWN), out);
    }

    @Test
    @Order(2)
    void amuletsHoldWillpowerAboveTheirFloors() {
        at(UNDERGROUND, 5, "curio calsavan:iron_ward", "tick 20");
        // With no floor, the drain takes 5 to 4.64.
        assertTrue(willpower() < 6, "the Iron Ward has no floor: " + willpower());
        at(UNDERGROUND, 5, "curio calsavan:amulet_of_the_waking", "tick 20");
        assertEquals(Config.wakingAmuletWpFloor, willpower(), 0.1f);
        at(UNDERGROUND, 5, "curio calsavan:soul_bound_amulet", "tick 20");
        assertEquals(Config.soulBoundWpFloor, willpower(), 0.2f);
        // above its floor the Soul-Bound takes 60% off the drain and restores 0.15 a second
        at(UNDERGROUND, 70);
        // 0.24 × 0.4 = 0.096 drained against 0.15 restored, a net gain of 0.054.
        assertEquals(-0.24f * 0.4f + 0.15f, willpowerChange("tick 20"), 1e-3);
        Play.run("curio none");
    }

    @Test
    @Order(3)
    void job10_drainAndRestoreFollowThePlaceAndReachTheClient() {
        // noon on the surface: sunlight 0.05 + bright light 0.05 + open sky 0.04 a second
        at("/tp 0 64 0", 60, "/time set 6000", "tick 1");
        // Two hundred ticks is ten seconds at 0.14 a second.
        assertEquals(1.4f, willpowerChange("tick 200"), 0.01f);
        // The client receives willpower truncated to an int.
        assertEquals((int) willpower(), HorrorClientEffects.getClientWillpower());
        String bar = Play.run("tick 400");
        // After another 20 seconds willpower is near 64, still inside Uneasy (50 to 79.9).
        assertTrue(bar.contains("[actionbar] Willpower ") && bar.contains("[Uneasy]"), bar);
        // in the dark below y 40: darkness 0.2 (full at light 0) + underground 0.04
        at(UNDERGROUND, 60);
        // The same 0.24 a second over ten seconds.
        assertEquals(-2.4f, willpowerChange("tick 200"), 0.01f);
        // the game rule stops the drains it gates
        Play.run("/gamerule doWillpowerDrain false");
        assertEquals(0f, willpowerChange("tick 200"), 1e-4f);
        Play.run("/gamerule doWillpowerDrain true");
    }

    @Test
    @Order(4)
    void nightLightAndRestoresAboveSeventy() {
        // midnight on the surface: light 4 of 12 leaves 2/3 of the darkness drain, plus the night drain 0.03
        at("/tp 0 64 0", 60, "/time set 18000", "tick 1");
        // 0.1333 + 0.03 = 0.1633 a second.
        assertEquals(-(0.2f * 2 / 3 + 0.03f), willpowerChange("tick 20"), 1e-3);
        // above 70 the restores are halved
        at("/tp 0 64 0", 75, "/time set 6000", "tick 1");
        // The 0.14 surface restore, halved.
        assertEquals(0.07f, willpowerChange("tick 20"), 1e-3);
    }

    @Test
    @Order(6)
    void heldItemsHungerAndGoldenArmour() {
        at(UNDERGROUND, 60, "hold minecraft:wither_rose");
        // The wither rose adds 0.1 to the 0.24.
        assertEquals(-0.34f, willpowerChange("tick 20"), 1e-3);
        at(UNDERGROUND, 60, "hold minecraft:poppy");
        // The poppy restores 0.03.
        assertEquals(-0.21f, willpowerChange("tick 20"), 1e-3);
        at(UNDERGROUND, 60, "/calsavan hunger set 10");
        // Hunger 10 adds 0.07 and hunger 3 adds 0.2.
        assertEquals(-0.31f, willpowerChange("tick 20"), 1e-3);
        at(UNDERGROUND, 60, "/calsavan hunger set 3");
        assertEquals(-0.44f, willpowerChange("tick 20"), 1e-3);
        // per piece: vanilla gold 0.06, Goldimite 0.13
        at(UNDERGROUND, 60, "wear minecraft:golden_helmet", "wear minecraft:golden_chestplate",
            "wear minecraft:golden_leggings", "wear minecraft:golden_boots");
        // Four pieces at 0.06 exactly cancel the 0.24.
        assertEquals(0f, willpowerChange("tick 20"), 1e-3);
        at(UNDERGROUND, 60, "wear calsavan:goldimite_helmet", "wear calsavan:goldimite_boots");
        // Two Goldimite and two vanilla pieces: -0.24 + 0.26 + 0.12 = +0.14.
        assertEquals(-0.24f + 2 * 0.13f + 2 * 0.06f, willpowerChange("tick 20"), 1e-3);
        // a torch within 3 blocks below y 40 is a sanctuary: no darkness or depth drain (and no restore)
        at(UNDERGROUND, 60, "wear none", "break 2 35 0", "place minecraft:torch 2 35 0");
        assertEquals(0f, willpowerChange("tick 20"), 1e-4);
    }

    /**
     * Order 5 runs before heldItemsHungerAndGoldenArmour (Order 6), despite its place in the file.
     */
    @Test
    @Order(5)
    void theEndDrainsMoreTheLongerThePlayerStays() {
        at("dim minecraft:the_end", 60, "tick 20");
        float first = -willpowerChange("tick 20");
        // Two hundred ticks divided by ten gives the average per second, later in the stay.
        float later = -willpowerChange("tick 200") / 10;
        // darkness 0.2 + End 0.2, growing toward twice the End drain over five minutes
        assertEquals(0.4f, first, 0.01f);
        assertTrue(later > first, first + " then " + later);
        // Back to the overworld, so the next test does not start in the End.
        Play.run("dim minecraft:overworld");
    }
}
