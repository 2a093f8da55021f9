// Stand-in for Minecraft 1.21.1's DynamicTexture: a texture backed by a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    @Override
    public void close() {
        // Drops the image without closing it, unlike Minecraft, whose close frees the image's
        // memory.
        pixels = null;
    }
}
