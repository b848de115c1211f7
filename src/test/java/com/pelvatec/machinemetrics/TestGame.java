package com.pelvatec.machinemetrics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.GameSession;

/** Starts a game with the mod loaded, from an empty config folder (test classes share the game dir). */
public final class TestGame {
    private TestGame() {}

    public static final Path CONFIG_DIR = Path.of(System.getProperty("minecraft.gameDir", "run"), "config");

    public static GameSession start(String loader) throws Exception {
        clearConfig();
        return new GameSession(loader).load();
    }

    public static void clearConfig() throws IOException {
        if (!Files.exists(CONFIG_DIR)) return;
        try (Stream<Path> files = Files.walk(CONFIG_DIR)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Checks a per-second rate for {@code amount} moved over a sample gap between minMs and maxMs. */
    public static void assertRate(float amount, long minMs, long maxMs, float actual) {
        float low = amount * 1000f / maxMs, high = amount * 1000f / minMs;
        if (actual < low * 0.999f || actual > high * 1.001f) throw new AssertionError(actual + " not in [" + low + ", " + high + "]");
    }

    /** Sleeps past the samplers' 100 ms minimum gap between samples. */
    public static void pause() throws InterruptedException {
        Thread.sleep(120);
    }
}
