// Stand-in for Minecraft 1.21.1's BufferUploader: paints the texture bound to sampler 0 (its RGBA
// pixels from the GL11 stand-in) over the mesh's rectangle in the frame being painted.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;

import net.minecraft.client.gui.GuiGraphics;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        GL11.Texture texture = GL11.texture(RenderSystem.shaderTexture);
        if (texture == null) return;
        BufferedImage picture = new BufferedImage(texture.width(), texture.height(), BufferedImage.TYPE_INT_ARGB);
        byte[] rgba = texture.rgba();
        for (int i = 0, p = 0; p < texture.width() * texture.height(); i += 4, p++) {
            int argb = (rgba[i + 3] & 0xFF) << 24 | (rgba[i] & 0xFF) << 16 | (rgba[i + 1] & 0xFF) << 8 | (rgba[i + 2] & 0xFF);
            picture.setRGB(p % texture.width(), p / texture.width(), argb);
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Vector3f v : mesh.positions()) {
            minX = Math.min(minX, v.x); minY = Math.min(minY, v.y);
            maxX = Math.max(maxX, v.x); maxY = Math.max(maxY, v.y);
        }
        // Only the bounding box is painted, where the game draws the quad's own vertices.
        GuiGraphics.current.drawImage(picture, (int) minX, (int) minY, (int) maxX, (int) maxY);
    }
}
