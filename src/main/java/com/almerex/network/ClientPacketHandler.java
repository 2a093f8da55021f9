package com.almerex.network;

import com.almerex.AlmeRex;
import com.almerex.client.ClientTutorialCache;
import com.almerex.client.ClientVideoDownloader;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Класс-обёртка для клиентских пакетов.
 * Обработка выполняется только если мод запущен на клиенте.
 */
public class ClientPacketHandler {

    /**
     * Вызывается из пакета TutorialListPacket на клиентском потоке.
     */
    public static void handleTutorialList(TutorialListPacket packet) {
        // The dist check keeps client-only classes from being reached on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            doHandleTutorialList(packet);
        }
    }

    /**
     * Вызывается из пакета VideoChunkPacket на клиентском потоке.
     */
    public static void handleVideoChunk(VideoChunkPacket packet) {
        // Same dist guard as for the tutorial list, so chunk handling never runs off the client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            doHandleVideoChunk(packet);
        }
    }

    /**
     * Выполняется только на клиенте.
     */
    private static void doHandleTutorialList(TutorialListPacket packet) {
        // Exceptions are logged rather than rethrown, so a bad list does not break the work queue.
        try {
            ClientTutorialCache.setEntries(packet.entries());
            AlmeRex.LOGGER.debug("[AlmeRex] Получен список уроков: {}",
                    packet.entries().size());
        } catch (Exception e) {
            AlmeRex.LOGGER.error("[AlmeRex] Ошибка обработки списка уроков", e);
        }
    }

    /**
     * Any failure while handling a chunk is logged and the chunk is dropped.
     */
    private static void doHandleVideoChunk(VideoChunkPacket packet) {
        try {
            ClientVideoDownloader.receiveChunk(packet);
        } catch (Exception e) {
            AlmeRex.LOGGER.error("[AlmeRex] Ошибка обработки видеочанка", e);
        }
    }
}
