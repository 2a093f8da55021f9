// Stand-in for Minecraft 1.21.1's Font: a small AWT sans font; text is measured with its § codes
// stripped, as GuiGraphics draws it.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private static final FontMetrics METRICS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(AWT);

    public int width(String text) {
        return METRICS.stringWidth(strip(text));
    }

    static String strip(String text) {
        return text.replaceAll("§.", "");
    }

    static int ascent() {
        return METRICS.getAscent();
    }
}
