/*
 * Checks the lesson list the client holds after joining a world, and that leaving the world
 * empties it.
 */
package com.almerex;

import static com.almerex.TestGame.restart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almerex.client.ClientTutorialCache;
import com.almerex.config.TutorialEntry;

import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

class LessonListTest {
    @Test
    void loginFillsTheCacheSortedByOrderWithTheServersVideoStatusAndText() throws Exception {
        restart(() -> {
            TestGame.writeLessons(TestGame.LESSONS);
            // Only b gets a video, 1234 bytes long, so a must report none and b must report that
            // exact size.
            TestGame.writeVideo("b.mp4", 1234);
        });
        List<TutorialEntry> list = ClientTutorialCache.getEntries();
        // The file lists b, c, a, and the order fields 0, 1, 2 put them back as a, b, c.
        assertEquals(List.of("a", "b", "c"), list.stream().map(e -> e.id).toList());
        assertFalse(list.get(0).videoAvailableOnServer);
        assertTrue(list.get(1).videoAvailableOnServer);
        assertEquals(1234, list.get(1).videoSizeBytes);
        assertEquals(TestGame.TEXT, list.get(0).textContent);
    }

    @Test
    void logoutClearsTheList() throws Exception {
        restart(() -> TestGame.writeLessons(TestGame.LESSONS));
        // restart has already ticked twice, so the list has arrived before this check.
        assertTrue(ClientTutorialCache.isLoaded());
        Main.quit();
        assertFalse(ClientTutorialCache.isLoaded());
        assertTrue(ClientTutorialCache.getEntries().isEmpty());
    }
}
