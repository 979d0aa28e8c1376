/*
 * The game is started with a config file that changes three values, and the test checks what
 * follows. The two in-range values change willpower at the start and when eating. The out-of-range
 * minDelay is replaced by its default, which is reported in the startup output. The mod container
 * also offers a configuration screen.
 */
package com.calsavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 2: config/calsavan-common.toml, read from the game directory given to the start, changes what the mod does.
class ConfigFileTest {
    /**
     * Output printed while the game starts; the fallback test reads it.
     */
    static String loading;

    @BeforeAll
    static void start() {
        // minDelay = 1 is deliberately outside its allowed range, while the other values are
        // valid.
        loading = Play.startWithConfig("""
            [events]
            minDelay = 1
            [willpower]
            default = 55.0
            restoreEat = 20.0
            """);
    }

    @Test
    void twoChangedValuesGiveTwoChangedBehaviours() {
        // willpower.default 55 (spec default 90): the new player starts Uneasy at 55
        assertTrue(Play.run("/willpower").contains("55/100 — Uneasy"));
        // willpower.restoreEat 20 (spec default 1): bread gives its cooked-food 3 and 20 for the meal
        Play.run("/gamerule doHorrorEvents false", "/tp 0 35 0", "/gamerule doWillpowerDrain false", "/calsavan hunger set 15");
        // Hunger 15 leaves room to eat, and with willpower drain off only the meal changes
        // willpower. Bread gives 3 as cooked food plus 20 from restoreEat, so 3 + 20 = 23.
        assertEquals(23f, Play.willpowerChange("hold minecraft:bread", "eat"), 1e-3);
    }

    @Test
    void anOutOfRangeValueFallsBackToTheDefault() {
        assertTrue(loading.contains("Config value events.minDelay") && loading.contains("using the default 60"), loading);
        // The default of 60 seconds is stored in ticks: 60 × 20 = 1200.
        assertEquals(60 * 20, Config.eventMinDelayTicks);
    }

    @Test
    void theModContainerHoldsTheConfigScreenFactory() {
        ModContainer container = ModList.get().getModContainerById(CalsavanMod.MODID).orElseThrow();
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // Calling the factory with a null parent screen must still build a ConfigurationScreen.
        Screen screen = factory.createScreen(container, null);
        assertInstanceOf(ConfigurationScreen.class, screen);
    }
}
