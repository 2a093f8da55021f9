// Stand-in for Minecraft 1.21.1's integrated server: the work queued for its thread and the
// server-side player of the one connection.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.entity.player.Player;

public class MinecraftServer {
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final Player player;

    public MinecraftServer(Player player) {
        this.player = player;
    }
}
