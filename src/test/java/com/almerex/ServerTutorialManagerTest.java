/*
 * Checks how the server loads its lesson file. It uses the defaults when the file is missing or
 * broken, and otherwise keeps the file's own order. A reload picks up edits without a restart.
 */
package com.almerex;

import static com.almerex.TestGame.CONFIG;
import static com.almerex.TestGame.VIDEOS;
import static com.almerex.TestGame.restart;
import static com.almerex.TestGame.writeLessons;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almerex.server.ServerTutorialManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerTutorialManagerTest {
    private static final Path FILE = CONFIG.resolve("tutorials.json");
    /**
     * These are the four ids, in this order, expected whenever no usable file exists.
     */
    private static final List<String> DEFAULTS =
            List.of("getting_started", "crafting_basics", "mining_guide", "redstone_intro");

    private static List<String> ids() {
        return ServerTutorialManager.getEntries().stream().map(e -> e.id).toList();
    }

    @Test
    void serverStartMakesTheVideosFolderAndWritesTheDefaultsWhenTheFileIsMissing() throws Exception {
        restart(() -> {});
        assertTrue(Files.isDirectory(VIDEOS));
        assertEquals(DEFAULTS, ids());
        String json = Files.readString(FILE);
        DEFAULTS.forEach(id -> assertTrue(json.contains("\"" + id + "\""), id));
    }

    @Test
    void malformedFileStaysOnDiskWhileTheDefaultsServe() throws Exception {
        restart(() -> writeLessons("[{ not json"));
        assertEquals(DEFAULTS, ids());
        // The broken text must stay as written, so the defaults are served without overwriting the
        // file.
        assertEquals("[{ not json", Files.readString(FILE));
    }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        restart(() -> writeLessons(TestGame.LESSONS));
        // The server keeps the file's order b, c, a, because the order fields do not sort it here.
        assertEquals(List.of("b", "c", "a"), ids());
        writeLessons("[{\"id\": \"x\", \"title\": \"X\", \"videoFile\": \"x.mp4\"}]");
        ServerTutorialManager.reload();
        assertEquals(List.of("x"), ids());
    }
}
