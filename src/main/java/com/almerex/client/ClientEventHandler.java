/*
 * Handles client events to show the tutorial library and keep the tutorial cache in step with the
 * server connection. On each tick in a world, every queued press of the tutorial key opens the
 * library screen if no other screen is open. It first asks the server for the list when the cache
 * is empty. Logging in resets the cache, prepares the video cache folder and requests the list;
 * logging out resets the cache.
 */
package com.almerex.client;

import com.almerex.AlmeRex;
import com.almerex.client.gui.TutorialLibraryScreen;
import com.almerex.network.RequestTutorialListPacket;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Клиентский обработчик: горячая клавиша, запрос списка уроков при логине */
@EventBusSubscriber(modid = "almerex", value = Dist.CLIENT)
public class ClientEventHandler {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Returning before consumeClick leaves presses queued, so presses made before a player
        // exists fire later.
        if (mc.player == null) return;

        // The loop drains every queued press in one tick; presses while a screen is open are
        // consumed and dropped.
        while (KeyBindings.OPEN_TUTORIALS.consumeClick()) {
            if (mc.screen == null) {
                if (!ClientTutorialCache.isLoaded()) {
                    PacketDistributor.sendToServer(new RequestTutorialListPacket());
                }
                mc.setScreen(new TutorialLibraryScreen());
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clearing before the request keeps isLoaded false until the fresh list arrives.
        ClientTutorialCache.clear();
        ClientVideoDownloader.init();
        PacketDistributor.sendToServer(new RequestTutorialListPacket());
        AlmeRex.LOGGER.info("[AlmeRex] Запрос списка уроков с сервера...");
    }

    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientTutorialCache.clear();
    }
}
