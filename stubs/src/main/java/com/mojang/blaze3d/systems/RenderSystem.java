// Stand-in for Minecraft 1.21.1's RenderSystem (no GPU here): the scissor rectangle GuiGraphics
// clips to, the texture bound for the next quad, and the calls queued for the render thread.
package com.mojang.blaze3d.systems;

import java.awt.Rectangle;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    /** The clip rectangle in GUI pixels, or null when nothing is clipped. */
    public static Rectangle scissor;
    /** The texture id set for sampler 0. */
    public static int shaderTexture;

    private static final Queue<Runnable> RENDER_CALLS = new ConcurrentLinkedQueue<>();

    /** A rectangle in window pixels from the window's bottom-left corner; the window is the GUI at scale 1. */
    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new Rectangle(x, GuiGraphics.HEIGHT - y - height, width, height);
    }

    public static void disableScissor() {
        scissor = null;
    }

    public static void setShaderTexture(int unit, int textureId) {
        // Other units are dropped; the game keeps a texture for each sampler unit.
        if (unit == 0) shaderTexture = textureId;
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
        // The AWT painter has a single way of drawing a textured quad, so the shader changes nothing.
    }

    public static void recordRenderCall(Runnable call) {
        RENDER_CALLS.add(call);
    }

    /** Runs the queued render calls; the launcher calls it on the main thread each tick. */
    public static void replayQueue() {
        Runnable call;
        while ((call = RENDER_CALLS.poll()) != null) call.run();
    }
}
