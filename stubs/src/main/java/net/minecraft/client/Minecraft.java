// Stand-in for Minecraft 1.21.1's client (the real game can't be had here): the open screen, the
// player, the game folder, and the work queued for the main thread, which the launcher runs each tick.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public Screen screen;
    public Player player;
    /** The integrated server of the singleplayer world. */
    public MinecraftServer server;

    private final Thread mainThread = Thread.currentThread();
    private final TextureManager textureManager = new TextureManager();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen newScreen) {
        // The old screen's removed() is not called, unlike the game, which calls it before
        // switching.
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, GuiGraphics.WIDTH, GuiGraphics.HEIGHT);
    }

    /** Runs the work at once on the main thread, else queues it for the next tick. */
    public void execute(Runnable work) {
        if (Thread.currentThread() == mainThread) work.run();
        else tasks.add(work);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
