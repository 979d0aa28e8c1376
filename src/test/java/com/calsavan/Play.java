package com.calsavan;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.main.Main;

/**
 * Starts the mod in process as the single-player start does, once per test class (each test class
 * runs in its own JVM), and returns what typed lines printed on the console (and in the log).
 */
final class Play {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static Main.Game game;

    private Play() {}

    /** Starts the game (the loader, the server, the player) and returns what loading printed. */
    static String start(String... args) {
        PrintStream console = new PrintStream(OUT, true, StandardCharsets.UTF_8);
        System.setOut(console);
        System.setErr(console);
        game = Main.start(args);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** Runs each line as typed at the start and returns what they printed. */
    static String run(String... lines) {
        int mark = OUT.size();
        for (String line : lines) {
            game.run(line);
        }
        return new String(OUT.toByteArray(), mark, OUT.size() - mark, StandardCharsets.UTF_8); // mark counts bytes
    }
}
