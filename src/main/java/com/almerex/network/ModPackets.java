package com.almerex.network;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Регистратор всех сетевых пакетов мода.
 */
public class ModPackets {

    /**
     * Подписывает регистрацию пакетов на шину событий мода.
     */
    public static void register(IEventBus modEventBus) {
        // Packets must be registered through the mod bus event, not at class load.
        modEventBus.addListener(ModPackets::onRegisterPayloads);
    }

    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // All four payload types share the "almerex" namespace; each id path must be unique
        // within it.
        PayloadRegistrar registrar = event.registrar("almerex");

        // Клиент → сервер: запрос списка уроков
        registrar.playToServer(RequestTutorialListPacket.TYPE,
                RequestTutorialListPacket.STREAM_CODEC,
                RequestTutorialListPacket::handle);

        // Сервер → клиент: список уроков
        registrar.playToClient(TutorialListPacket.TYPE,
                TutorialListPacket.STREAM_CODEC,
                TutorialListPacket::handle);

        // Клиент → сервер: запрос чанка видео
        registrar.playToServer(RequestVideoChunkPacket.TYPE,
                RequestVideoChunkPacket.STREAM_CODEC,
                RequestVideoChunkPacket::handle);

        // Сервер → клиент: данные видеочанка
        registrar.playToClient(VideoChunkPacket.TYPE,
                VideoChunkPacket.STREAM_CODEC,
                VideoChunkPacket::handle);
    }
}
