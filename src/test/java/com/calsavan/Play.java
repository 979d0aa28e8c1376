package com.calsavan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.calsavan.client.HorrorClientEffects;
import com.calsavan.horror.WillpowerManager;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the mod in process as the single-player start does, once per test class (each test class
 * runs in its own JVM), and returns what typed lines printed on the console (and in the log).
 */
final class Play {
    /**
     * One buffer for the whole JVM; it is never cleared, so run() reads only what comes after its
     * mark.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static Main.Game game;
    static Path gameDir;

    private Play() {}

    /** Starts the game (the loader, the server, the player) and returns what loading printed. */
    static String start(String... args) {
        // Autoflush makes each println reach the buffer before run() reads its size.
        PrintStream console = new PrintStream(OUT, true, StandardCharsets.UTF_8);
        System.setOut(console);
        // Errors go to the same buffer, so run() sees them too.
        System.setErr(console);
        game = Main.start(args);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** Starts the game in a fresh game directory whose config/calsavan-common.toml holds the text. */
    static String startWithConfig(String toml) {
        try {
            // A new temporary directory per call keeps an older config from being read; it is not
            // deleted afterwards.
            gameDir = Files.createTempDirectory("calsavan");
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/calsavan-common.toml"), toml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return start("--gameDir", gameDir.toString());
    }

    /** Runs each line as typed at the start and returns what they printed. */
    static String run(String... lines) {
        // Everything printed before this call is left out.
        int mark = OUT.size();
        for (String line : lines) {
            game.run(line);
        }
        return new String(OUT.toByteArray(), mark, OUT.size() - mark, StandardCharsets.UTF_8); // mark counts bytes
    }

    /** The player as the server knows it now. */
    static ServerPlayer player() {
        return game.player();
    }

    static float willpower() {
        return WillpowerManager.getWillpower(player());
    }

    /** Willpower after the lines less willpower before them. */
    static float willpowerChange(String... lines) {
        float before = willpower();
        run(lines);
        // Positive means gained.
        return willpower() - before;
    }

    /** The story stage the client holds (HorrorClientEffects keeps it private). */
    static int clientStage() {
        return clientEffect("clientStageIndex");
    }

    /** A private int field of HorrorClientEffects. */
    static int clientEffect(String name) {
        try {
            var field = HorrorClientEffects.class.getDeclaredField(name);
            // The field is private; getInt(null) works only because it is static.
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException e) {
            // Unchecked, so callers declare nothing.
            throw new IllegalStateException(e);
        }
    }
}
