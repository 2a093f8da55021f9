/*
 * Checks the client's video download end to end. The first tests drive the library screen with
 * keys and clicks, wait for the file in the client cache folder and compare it with the server's
 * videos folder. The last calls ClientVideoDownloader directly with bad names and expects each to
 * end in the error callback.
 */
package com.almerex;

import static com.almerex.TestGame.BUTTON_X;
import static com.almerex.TestGame.BUTTON_Y;
import static com.almerex.TestGame.CACHE;
import static com.almerex.TestGame.CLEAR_X;
import static com.almerex.TestGame.VIDEOS;
import static com.almerex.TestGame.shown;
import static com.almerex.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.almerex.client.ClientVideoDownloader;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DownloadTest {
    @Test
    void theDownloadButtonFetchesTheVideoInChunksByteForByte() throws Exception {
        TestGame.restart(() -> {
            TestGame.writeLessons(TestGame.LESSONS);
            // writeVideo varies each byte with its position, so a lost, repeated or reordered
            // chunk makes the final compare fail.
            TestGame.writeVideo("a.mp4", 150000);
        });
        Main.key('H');
        Main.tick();
        // The library opens on lesson a, first by order, so this point hits its download button.
        Main.click(BUTTON_X, BUTTON_Y);
        Main.tick();
        // This is checked one tick after the click, before the long wait, so the progress label is
        // caught while the transfer runs.
        assertTrue(shown("Загрузка"), "progress shows while the chunks come in");
        waitFor("the download", () -> shown("✓ Готово"), 5000);
        assertArrayEquals(Files.readAllBytes(VIDEOS.resolve("a.mp4")), Files.readAllBytes(CACHE.resolve("a.mp4")));
    }

    @Test
    void clearCacheDeletesTheFileAndTheLessonDownloadsAgain() throws Exception {
        TestGame.openLibrary("a.mp4");
        Main.click(BUTTON_X, BUTTON_Y);
        waitFor("the download", () -> Files.exists(CACHE.resolve("a.mp4")), 5000);
        Main.tick();
        // CLEAR_X on the same row is the selected lesson's clear-cache button.
        Main.click(CLEAR_X, BUTTON_Y);
        Main.tick();
        assertFalse(Files.exists(CACHE.resolve("a.mp4")));
        assertTrue(shown("○ Доступно") && shown("Загрузить видео"));
        Main.key(GLFW.GLFW_KEY_ENTER);
        waitFor("the second download", () -> Files.exists(CACHE.resolve("a.mp4")), 5000);
    }

    @Test
    void missingUnlistedAndOutsideNamesEndInTheErrorCallbackWithNoFile() throws Exception {
        TestGame.restart(() -> {
            TestGame.writeLessons("""
                    [{"id": "b", "title": "B", "videoFile": "b.mp4"},
                     {"id": "up", "title": "Up", "videoFile": "../secret.mp4"}]""");
            TestGame.writeVideo("unlisted.mp4", 100);
            Files.write(TestGame.CONFIG.resolve("secret.mp4"), new byte[100]);
        });
        // Each name fails another way: b.mp4 is listed but has no file, unlisted.mp4 has a file
        // but no lesson, and ../secret.mp4 would resolve from the videos folder to the secret.mp4
        // written in CONFIG.
        for (String name : new String[] {"b.mp4", "unlisted.mp4", "../secret.mp4"}) {
            List<String> errors = new ArrayList<>();
            ClientVideoDownloader.download(name, p -> {}, path -> fail("downloaded " + name), errors::add);
            waitFor("the error reply for " + name, () -> !errors.isEmpty(), 2000);
            // After the error the name's status is back to IDLE and not left mid-download.
            assertEquals(ClientVideoDownloader.DownloadStatus.IDLE, ClientVideoDownloader.getStatus(name), name);
        }
        try (var files = Files.list(CACHE)) {
            assertEquals(0, files.count());
        }
    }
}
