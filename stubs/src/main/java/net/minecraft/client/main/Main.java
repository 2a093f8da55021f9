// Stand-in launcher for Minecraft 1.21.1 with NeoForge 21.1 (neither can be had here). It does the
// host's part: loads the mod the way NeoForge does, runs a singleplayer world (client and
// integrated server on one main thread) and feeds it a player's keys and clicks, read one command a
// line from standard input. Tests drive the same host through the same static methods.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.lwjgl.openal.AL10;

public class Main {
    public static final int TICK_MS = 50;

    private static IEventBus modBus;
    private static GuiGraphics frame = new GuiGraphics();
    private static int mouseX, mouseY;

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            // Only --gameDir is read here; the game's own Main parses many more options.
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        start(gameDir);

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        // Input comes as commands on standard input here; the game takes keys and clicks from its
        // window through GLFW callbacks.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            commands.add("quit");
        }, "Launcher-Stdin");
        reader.setDaemon(true);
        reader.start();

        long waitUntil = 0;
        while (true) {
            long tickStart = System.currentTimeMillis();
            tick();
            String line;
            while (System.currentTimeMillis() >= waitUntil && (line = commands.poll()) != null) {
                String[] w = line.strip().split("\\s+");
                if (w[0].isEmpty() || w[0].startsWith("#")) continue;
                switch (w[0]) {
                    case "key" -> key(w[1].length() == 1 && Character.isLetter(w[1].charAt(0))
                            ? Character.toUpperCase(w[1].charAt(0)) : Integer.parseInt(w[1]));
                    case "type" -> type(line.strip().substring(4).strip());
                    case "click" -> click(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    case "scroll" -> scroll(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Double.parseDouble(w[3]));
                    case "wait" -> waitUntil = System.currentTimeMillis() + Long.parseLong(w[1]);
                    case "shot" -> ImageIO.write(frame.image, "png", new File(w[1]));
                    case "text" -> printText(System.out);
                    case "quit" -> {
                        quit();
                        System.exit(0);
                    }
                    default -> System.err.println("Unknown command: " + line);
                }
            }
            Thread.sleep(Math.max(0, TICK_MS - (System.currentTimeMillis() - tickStart)));
        }
    }

    /** Loads the mod (once per JVM), starts the world's server in gameDir and logs the player in. */
    public static void start(Path gameDir) throws Exception {
        Files.createDirectories(gameDir);
        FMLPaths.setGameDir(gameDir);
        Minecraft mc = new Minecraft(gameDir.toFile());
        if (modBus == null) modBus = loadMod();
        mc.server = new MinecraftServer(new Player("Dev"));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(mc.server));
        mc.player = new Player("Dev");
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Closes the screen and logs the player out. */
    public static void quit() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        // Only the client logs out here; leaving a world in the game also stops the integrated
        // server.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.player = null;
    }

    /**
     * As NeoForge does: finds the mod id in META-INF/neoforge.mods.toml, constructs its @Mod class
     * with the mod's own bus, registers its @EventBusSubscriber classes for this side, then posts
     * the registration events on the mod bus.
     */
    private static IEventBus loadMod() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        // A regular expression picks the first modId here; NeoForge parses the file as TOML and
        // loads every mods entry.
        Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"")
                .matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalStateException("No modId in " + toml);
        String modId = m.group(1);

        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<Class<?>> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(p -> p.toString().endsWith(".class")).<Class<?>>map(p -> {
                String rel = root.relativize(p).toString();
                try {
                    return Class.forName(rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.'), false, loader);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }).toList();
        }

        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            // Only a constructor taking the IEventBus is tried here; NeoForge also accepts ones
            // taking a ModContainer or Dist.
            if (mod != null && mod.value().equals(modId)) c.getConstructor(IEventBus.class).newInstance(bus);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && sub.modid().equals(modId) && Arrays.asList(sub.value()).contains(FMLEnvironment.dist))
                (sub.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS).register(c);
        }
        // Only these two mod-bus events are posted here; NeoForge's loading posts more, such as
        // FMLCommonSetupEvent.
        bus.post(new RegisterPayloadHandlersEvent());
        bus.post(new RegisterKeyMappingsEvent());
        return bus;
    }

    /** One tick: the queued server and client work, the client tick event, then a frame of the open screen. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Server work runs on the main thread here; in the game the integrated server has a thread
        // of its own.
        runAll(mc.server.tasks);
        runAll(mc.tasks);
        RenderSystem.replayQueue();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        GuiGraphics g = new GuiGraphics();
        // One frame is drawn per tick with a partial tick of 0 here; the game draws frames between
        // ticks and passes the fraction of a tick gone.
        if (mc.screen != null) mc.screen.render(g, mouseX, mouseY, 0f);
        frame = g;
    }

    private static void runAll(Queue<Runnable> tasks) {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Keeps ticking for the given time. */
    public static void waitMs(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            tick();
            Thread.sleep(TICK_MS);
        }
    }

    /** A key press (GLFW key code): the open screen first, else the key mappings bound to it. */
    public static void key(int key) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || !screen.keyPressed(key, 0, 0)) KeyMapping.click(key);
    }

    public static void type(String text) {
        for (char c : text.toCharArray()) {
            Screen screen = Minecraft.getInstance().screen;
            if (screen != null) screen.charTyped(c, 0);
        }
    }

    /** The left button pressed and released at a GUI point. */
    public static void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.mouseClicked(x, y, 0);
        if (mc.screen != null) mc.screen.mouseReleased(x, y, 0);
    }

    public static void scroll(int x, int y, double delta) {
        mouseX = x;
        mouseY = y;
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) screen.mouseScrolled(x, y, 0, delta);
    }

    /** The last rendered frame. */
    public static GuiGraphics frame() {
        return frame;
    }

    private static void printText(PrintStream out) {
        frame.strings.forEach(out::println);
        out.println("audio: " + AL10.PCM_BYTES.get() + " bytes");
    }
}
