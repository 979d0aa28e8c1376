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
    static String loading;

    @BeforeAll
    static void start() {
        loading = Play.startWithConfig("""
            [events]
            minDelay = 1
            [willpower]
            default = 55.0
            [bloodMoon]
            chance = 1.0
            darkWarningSecs = 5
            """);
    }

    @Test
    void twoChangedValuesGiveTwoChangedBehaviours() {
        // willpower.default 55 (spec default 90): the new player starts Uneasy at 55
        assertTrue(Play.run("/willpower").contains("55/100 — Uneasy"));
        // bloodMoon.chance 1.0 and a 5 s warning: the first eligible night rolls The Dark, 5 s before nightfall
        String night = Play.run("/gamerule doHorrorEvents false", "/calsavan story stage 3", "/time set 12850", "tick 50");
        assertTrue(night.contains("The Dark arrives in 5s"), night);
        assertTrue(Play.run("tick 110").contains("The Dark descends"));
    }

    @Test
    void anOutOfRangeValueFallsBackToTheDefault() {
        assertTrue(loading.contains("Config value events.minDelay") && loading.contains("using the default 60"), loading);
        assertEquals(60 * 20, Config.eventMinDelayTicks);
    }

    @Test
    void theModContainerHoldsTheConfigScreenFactory() {
        ModContainer container = ModList.get().getModContainerById(CalsavanMod.MODID).orElseThrow();
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        Screen screen = factory.createScreen(container, null);
        assertInstanceOf(ConfigurationScreen.class, screen);
    }
}
