/*
 * Drives the lesson library screen with key presses, clicks, scrolling and typing. Each test then
 * checks what the last painted frame shows: its strings, counted or matched, and a few pixel
 * colours.
 */
package com.almerex;

import static com.almerex.TestGame.count;
import static com.almerex.TestGame.openLibrary;
import static com.almerex.TestGame.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almerex.client.ClientTutorialCache;
import com.almerex.client.gui.TutorialLibraryScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LibraryScreenTest {
    // Category rows start at y 76, 26 apart.
    private static final int CATEGORY_Y = 87;

    @Test
    void hOpensTheLibraryWithCategoriesCardsAndDetailAndClosesIt() throws Exception {
        openLibrary("b.mp4");
        assertInstanceOf(TutorialLibraryScreen.class, Minecraft.getInstance().screen);
        assertTrue(shown("◆ Основы") && shown("◉ Редстоун") && shown("3 уроков"));
        // Only b.mp4 is on the server, so one of the three lessons is available and two are not.
        assertEquals(1, count("○ Доступно"));
        assertEquals(2, count("✗ Нет на сервере"));
        assertEquals(2, count("Первый"), "the first lesson is selected: its card and its detail panel");
        Main.key('H');
        assertNull(Minecraft.getInstance().screen);
        Main.key('H');
        Main.tick();
        Main.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void theLibraryWaitsForTheListWhenTheCacheIsEmpty() throws Exception {
        openLibrary();
        Main.key(GLFW.GLFW_KEY_ESCAPE);
        // Emptying the cache with the screen closed makes the next open show the loading text for
        // one frame before the list returns.
        ClientTutorialCache.clear();
        Main.key('H');
        Main.tick();
        assertTrue(shown("Загрузка с сервера..."));
        Main.tick();
        assertTrue(shown("Первый"));
    }

    @Test
    void categoryAndSearchNarrowTheCards() throws Exception {
        openLibrary();
        // The third row, at y 139, is the Редстоун category, which holds only lesson c.
        Main.click(100, CATEGORY_Y + 2 * 26);
        Main.tick();
        assertTrue(shown("Третий"));
        assertFalse(shown("Первый") || shown("Второй"));

        Main.click(100, CATEGORY_Y);
        Main.click(390, 24);
        // The mixed case still matches b's description про камень, so the search ignores case.
        Main.type("каМень");
        Main.tick();
        assertEquals(2, count("Второй"), "a description match, selected");
        assertFalse(shown("Первый") || shown("Третий"));

        for (int i = 0; i < 6; i++) Main.key(GLFW.GLFW_KEY_BACKSPACE);
        Main.type("zzz");
        Main.tick();
        assertEquals(1, count("Второй"), "no card matches, the old selection stays in the detail panel");
        assertFalse(shown("Первый") || shown("Третий"));
    }

    @Test
    void keysWheelAndClicksMoveTheSelection() throws Exception {
        // An empty setup leaves no lesson file, so the server's four default lessons are shown.
        TestGame.restart(() -> {});
        Main.key('H');
        Main.tick();
        Main.key(GLFW.GLFW_KEY_DOWN);
        Main.tick();
        assertEquals(2, count("Крафт предметов"));
        Main.key(GLFW.GLFW_KEY_UP);
        Main.tick();
        assertEquals(2, count("Начало игры"));

        // Four default lessons overflow the list: scrolled by the wheel, the second card is under y 250.
        Main.scroll(100, 300, -5);
        for (int i = 0; i < 60; i++) Main.tick();
        Main.click(100, 250);
        Main.tick();
        assertEquals(2, count("Крафт предметов"));
        assertEquals(0x171726, Main.frame().image.getRGB(240, 495) & 0xFFFFFF, "the last card is drawn down to the list's bottom");
    }

    @Test
    void refreshDropsTheListAndShowsTheServersFreshOne() throws Exception {
        openLibrary();
        assertEquals(0, count("○ Доступно"));
        // The video is added after the world started, so only a refresh can reveal it.
        TestGame.writeVideo("c.mp4", 10);
        Main.click(555, 24);
        // The click at (555, 24) empties the client list at once, and the new list arrives by the
        // next tick.
        assertFalse(ClientTutorialCache.isLoaded());
        Main.tick();
        assertEquals(1, count("○ Доступно"));
    }
}
