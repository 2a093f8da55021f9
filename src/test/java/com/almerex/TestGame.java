package com.almerex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** Runs the game through the launcher's host, in one game folder shared by all tests. */
final class TestGame {
    static final Path DIR = Path.of("target", "testgame").toAbsolutePath();
    static final Path CONFIG = DIR.resolve("config/almerex");
    static final Path VIDEOS = CONFIG.resolve("videos");
    static final Path CACHE = DIR.resolve("almerex_cache");

    /** Text of lesson "a": a heading, a highlighted line, then sixty plain lines. */
    static final String TEXT = "== Первые шаги ==\n\nШАГ 1: СБОР ДЕРЕВА\n"
            + String.join("\n", java.util.stream.IntStream.rangeClosed(1, 60).mapToObj(i -> "строка " + i).toList());

    /** Three lessons, listed out of order; "b" and "c" have no text. Each detail panel has one description line. */
    static final String LESSONS = """
            [
              {"id": "b", "title": "Второй", "description": "про камень", "videoFile": "b.mp4", "category": "Основы", "order": 1},
              {"id": "c", "title": "Третий", "description": "про редстоун", "videoFile": "c.mp4", "category": "Редстоун", "order": 2},
              {"id": "a", "title": "Первый", "description": "про дерево", "videoFile": "a.mp4", "category": "Основы", "order": 0,
               "textContent": %s}
            ]""".formatted(new com.google.gson.Gson().toJson(TEXT));

    /** Points on the library screen: the selected lesson's first video button, and its second (clear cache). */
    static final int BUTTON_X = 300, BUTTON_Y = 385, CLEAR_X = 500;

    interface Setup {
        void run() throws IOException;
    }

    /** Leaves the running world, wipes config and cache, runs the setup, then starts a fresh world. */
    static void restart(Setup setup) throws Exception {
        // The first restart in a run has no game yet, and one with no world joined has nothing to
        // quit.
        if (Minecraft.getInstance() != null && Minecraft.getInstance().player != null) Main.quit();
        // Every test starts from empty folders, since all tests share one game folder.
        delete(CONFIG);
        delete(CACHE);
        // VIDEOS is not made here, so with a setup that writes no video the server has to create
        // it.
        Files.createDirectories(CONFIG);
        setup.run();
        Main.start(DIR);
        // LessonListTest reads the cache right after a restart, so these two ticks must be enough
        // for the lesson list to arrive.
        Main.tick();
        Main.tick();
    }

    /** Restarts with the test lessons and the given videos, then opens the library with H. */
    static void openLibrary(String... videos) throws Exception {
        restart(() -> {
            writeLessons(LESSONS);
            for (String v : videos) writeVideo(v, 1000);
        });
        Main.key('H');
        Main.tick();
    }

    static void writeLessons(String json) throws IOException {
        Files.writeString(CONFIG.resolve("tutorials.json"), json, StandardCharsets.UTF_8);
    }

    static void writeVideo(String name, int size) throws IOException {
        Files.createDirectories(VIDEOS);
        byte[] bytes = new byte[size];
        // For example i = 7 gives 217 + 1 = 218. The i / 7 term keeps the 256-byte cycle of i * 31
        // from repeating exactly.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + i / 7);
        Files.write(VIDEOS.resolve(name), bytes);
    }

    /** Ticks until the condition holds; fails after the time given. */
    static void waitFor(String what, BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // The condition is checked at least once, and fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Main.waitMs(Main.TICK_MS);
        }
    }

    /** Whether the last frame drew a string containing the text. */
    static boolean shown(String text) {
        // Substring match, so "Загрузка" also finds a progress line with a percentage in it.
        return Main.frame().strings.stream().anyMatch(s -> s.contains(text));
    }

    /** How many strings of the last frame are exactly the text. */
    static long count(String text) {
        return Main.frame().strings.stream().filter(s -> s.equals(text)).count();
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes each file before the directory that holds it.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private TestGame() {
    }
}
