// Stand-in for Minecraft 1.21.1's NativeImage: only made for a DynamicTexture here; the pixels the
// painter draws live in the GL11 stand-in.
package com.mojang.blaze3d.platform;

public class NativeImage {
    public enum Format { RGBA }

    /**
     * Allocates nothing, unlike the game's pixel memory.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
    }
}
