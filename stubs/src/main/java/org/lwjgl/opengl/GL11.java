// Stand-in for the GPU behind LWJGL's GL11 (no GPU here): texture ids, and per texture its size
// and RGBA bytes, which BufferUploader paints from.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_UNSIGNED_BYTE = 0x1401;
    public static final int GL_RGBA = 0x1908;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_WRAP_S = 0x2802;
    public static final int GL_TEXTURE_WRAP_T = 0x2803;
    public static final int GL_CLAMP = 0x2900;

    public record Texture(int width, int height, byte[] rgba) {
    }

    private static final Map<Integer, Texture> TEXTURES = new ConcurrentHashMap<>();
    private static int nextId = 1;
    private static int bound;

    public static synchronized void glGenTextures(int[] ids) {
        for (int i = 0; i < ids.length; i++) ids[i] = nextId++;
    }

    public static void glBindTexture(int target, int id) {
        bound = id;
    }

    public static void glTexParameteri(int target, int name, int value) {
        // Filtering and wrapping only matter to a GPU's sampler; the painter stretches the image.
    }

    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height,
                                    int border, int format, int type, ByteBuffer pixels) {
        byte[] rgba = new byte[width * height * 4];
        // Unlike OpenGL, which leaves contents undefined when pixels is null, this stub
        // zero-fills; format, type and level are ignored and bytes are copied as RGBA.
        if (pixels != null) pixels.duplicate().get(rgba, 0, Math.min(rgba.length, pixels.remaining()));
        TEXTURES.put(bound, new Texture(width, height, rgba));
    }

    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height,
                                       int format, int type, ByteBuffer pixels) {
        Texture t = TEXTURES.get(bound);
        ByteBuffer src = pixels.duplicate();
        for (int row = 0; row < height; row++) {
            src.get(t.rgba(), ((y + row) * t.width() + x) * 4, width * 4);
        }
    }

    public static void glDeleteTextures(int id) {
        TEXTURES.remove(id);
    }

    /** The texture with this id, or null (for the painter and tests). */
    public static Texture texture(int id) {
        return TEXTURES.get(id);
    }
}
