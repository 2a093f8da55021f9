// Stand-in for Minecraft 1.21.1's GuiGraphics: paints one frame of the 960 x 540 GUI into an image
// with AWT (no GPU here) and remembers the strings drawn in it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;

    /** The frame being painted, where BufferUploader draws its textured quads. */
    public static GuiGraphics current;

    public final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    public final List<String> strings = new ArrayList<>();
    private final Graphics2D g = image.createGraphics();
    private final PoseStack pose = new PoseStack();

    public GuiGraphics() {
        g.setFont(Font.AWT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        current = this;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Clips to a GUI rectangle given by its corners, through RenderSystem's scissor in window pixels. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Replaces any earlier clip; the game stacks scissors, intersecting nested ones.
        RenderSystem.enableScissor(x1, HEIGHT - y2, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        RenderSystem.disableScissor();
    }

    /** Blends an ARGB rectangle; the corners may come in either order. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setClip(RenderSystem.scissor);
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        String plain = Font.strip(text);
        strings.add(plain);
        // As in the game, a colour with no alpha bits is drawn opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        g.setClip(RenderSystem.scissor);
        g.setColor(new Color(color, true));
        // The shadow flag is ignored, unlike the game.
        g.drawString(plain, x, y + Font.ascent());
        return x + font.width(text);
    }

    /** Draws an image stretched over the rectangle, clipped like the other drawing. */
    public void drawImage(BufferedImage picture, int x1, int y1, int x2, int y2) {
        g.setClip(RenderSystem.scissor);
        g.drawImage(picture, x1, y1, x2 - x1, y2 - y1, null);
    }
}
