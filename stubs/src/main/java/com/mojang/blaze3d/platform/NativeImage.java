// Stand-in for Minecraft 1.21.1's NativeImage: an image's format and size (its pixels live in the
// GL11 stand-in).
package com.mojang.blaze3d.platform;

public class NativeImage {
    public enum Format { RGBA }

    private final Format format;
    private final int width;
    private final int height;

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
