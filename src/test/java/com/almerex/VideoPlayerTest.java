/*
 * Plays lesson a in the video player and checks the results through the painted frame, the OpenAL
 * byte counter, the bound texture and the names of running threads. Each test opens the player by
 * clicking the same button twice: once to download the video and once to play it. The tests then
 * pause, seek and play the clip to its end, close the player while it loads, and read the text
 * tab.
 */
package com.almerex;

import static com.almerex.TestGame.BUTTON_X;
import static com.almerex.TestGame.BUTTON_Y;
import static com.almerex.TestGame.CACHE;
import static com.almerex.TestGame.shown;
import static com.almerex.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almerex.client.gui.TutorialLibraryScreen;
import com.almerex.client.gui.VideoPlayerScreen;
import com.almerex.client.video.VideoDecoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.GL11;

class VideoPlayerTest {
    /** A point in the control strip, off its buttons: the pointer there keeps the controls shown. */
    private static final int CONTROLS_X = 300, CONTROLS_Y = 520;

    /** Opens the player on lesson "a" from the library, its video downloaded first. */
    static void watchLessonA(TestGame.Setup videos) throws Exception {
        TestGame.restart(() -> {
            TestGame.writeLessons(TestGame.LESSONS);
            videos.run();
        });
        Main.key('H');
        Main.tick();
        // The first click downloads a.mp4 into the client cache. Once the file exists and a tick
        // refreshes the screen, the same button opens the player.
        Main.click(BUTTON_X, BUTTON_Y);
        waitFor("the download", () -> Files.exists(CACHE.resolve("a.mp4")), 5000);
        Main.tick();
        Main.click(BUTTON_X, BUTTON_Y);
        assertInstanceOf(VideoPlayerScreen.class, Minecraft.getInstance().screen);
    }

    /** The current time and the duration the control strip shows. */
    private static List<String> times() {
        // Matches minutes and two-digit seconds such as 0:02, and drops every other string.
        return Main.frame().strings.stream().filter(s -> s.matches("\\d+:\\d\\d")).toList();
    }

    /** Puts the test clip on the server as lesson "a"'s video. */
    private static void copyClip() throws IOException {
        Files.createDirectories(TestGame.VIDEOS);
        try (InputStream clip = VideoPlayerTest.class.getResourceAsStream("/clip.mp4")) {
            Files.copy(clip, TestGame.VIDEOS.resolve("a.mp4"));
        }
    }

    /**
     * Finds a live thread by its exact name, to see whether loading or decoding is still at work.
     */
    private static boolean running(String thread) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    @Test
    void theClipDecodesIsDrawnAndHeardAndPausesAndSeeks() throws Exception {
        watchLessonA(VideoPlayerTest::copyClip);
        Main.click(CONTROLS_X, CONTROLS_Y);
        // The FFmpeg natives are fetched once into the game folder at first playback.
        waitFor("the clip to load", () -> times().equals(List.of("0:00", "0:02")), 300_000);

        Main.key(GLFW.GLFW_KEY_SPACE);
        Main.waitMs(1200);
        assertEquals(List.of("0:00", "0:02"), times(), "paused, the clock stands still");

        // This is half of the 960-pixel width at the progress bar's height, so on a 0:02 clip the
        // seek lands at 0:01.
        Main.click(480, 478);
        Main.tick();
        assertEquals("0:01", times().get(0), "a click half way along the progress bar");
        // Right jumps 10 s ahead, far past 0:02, and stops at the end. Left then goes back past
        // 0:00 and stops at the start.
        Main.key(GLFW.GLFW_KEY_RIGHT);
        Main.tick();
        assertEquals("0:02", times().get(0), "10 s on is clamped to the end");
        Main.key(GLFW.GLFW_KEY_LEFT);
        Main.tick();
        assertEquals("0:00", times().get(0));

        // The counter is read before playback resumes, so any sound queued afterwards shows as a
        // larger value.
        long pcm = AL10.PCM_BYTES.get();
        Main.key(GLFW.GLFW_KEY_SPACE);
        waitFor("the clip to play to its end", () -> times().get(0).equals("0:02"), 10_000);
        assertTrue(AL10.PCM_BYTES.get() > pcm, "its sound reached OpenAL");
        // The texture bound to sampler 0 by the last draw must hold a non-black first pixel.
        byte[] texture = GL11.texture(RenderSystem.shaderTexture).rgba();
        assertTrue(texture[0] != 0 || texture[1] != 0 || texture[2] != 0, "a frame reached the texture");
        int drawn = Main.frame().image.getRGB(480, 250) & 0xFFFFFF;
        assertNotEquals(0, drawn, "the frame is drawn in the video area");
        assertNotEquals(0x04040E, drawn);

        Main.key(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(TutorialLibraryScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void closingThePlayerWhileTheVideoLoadsLeavesNoDecoderPlaying() throws Exception {
        watchLessonA(VideoPlayerTest::copyClip);
        // Waiting for the natives first means Escape comes while the clip itself is being opened.
        waitFor("the FFmpeg natives", () -> VideoDecoder.nativesReady, 300_000);
        Main.tick();
        Main.key(GLFW.GLFW_KEY_ESCAPE);
        // The load thread is allowed to finish after the close. A decode thread still alive after
        // that would be playing for a closed screen.
        waitFor("the video to load", () -> !running("AlmeRex-VideoLoad"), 30_000);
        Main.tick();
        assertFalse(running("AlmeRex-FFmpeg-Decode"), "the closed player's video does not play");
    }

    @Test
    void theTextTabShowsTheLessonTextScrollsAndFallsBackToThePlaceholder() throws Exception {
        watchLessonA(() -> {
            TestGame.writeVideo("a.mp4", 100);
            TestGame.writeVideo("b.mp4", 100);
        });
        Main.key('T');
        Main.tick();
        assertTrue(shown("Первые шаги") && shown("ШАГ 1: СБОР ДЕРЕВА") && shown("строка 1"));
        assertFalse(shown("строка 60") || shown("Текстовый конспект не найден"));
        BufferedImage frame = Main.frame().image;
        boolean drawnLow = false;
        // Any pixel from y 425 to 509 and x 155 to 299 that is not 0x0A0A1C counts as drawn.
        for (int y = 425; y < 510; y++)
            for (int x = 155; x < 300; x++) drawnLow |= (frame.getRGB(x, y) & 0xFFFFFF) != 0x0A0A1C;
        assertTrue(drawnLow, "lines low in the text panel are drawn, not clipped");
        // Five Page Downs and 40 ticks bring the sixtieth line into view.
        for (int i = 0; i < 5; i++) Main.key(GLFW.GLFW_KEY_PAGE_DOWN);
        for (int i = 0; i < 40; i++) Main.tick();
        assertTrue(shown("строка 60"));

        Main.key(GLFW.GLFW_KEY_ESCAPE);
        // Back in the library, Down selects lesson b, Enter downloads its video and the second
        // Enter opens it. b has no text, so the placeholder shows.
        Main.key(GLFW.GLFW_KEY_DOWN);
        Main.key(GLFW.GLFW_KEY_ENTER);
        waitFor("the download", () -> Files.exists(CACHE.resolve("b.mp4")), 5000);
        Main.key(GLFW.GLFW_KEY_ENTER);
        Main.key('T');
        Main.tick();
        assertTrue(shown("Текстовый конспект не найден"));
    }
}
