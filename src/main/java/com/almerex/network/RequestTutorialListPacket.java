/*
 * Carries an empty client-to-server request for the lesson list. The server handler reads the
 * current list from ServerTutorialManager on the main thread and replies with a
 * TutorialListPacket, whose encoder adds each entry's video availability at send time.
 */
package com.almerex.network;

import com.almerex.AlmeRex;
import com.almerex.config.TutorialEntry;
import com.almerex.server.ServerTutorialManager;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Пакет: Клиент → Сервер.
 * Запрос полного списка уроков.
 */
public record RequestTutorialListPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestTutorialListPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("almerex", "request_tutorial_list"));

    // У пустого пакета нет полей для кодирования
    public static final StreamCodec<FriendlyByteBuf, RequestTutorialListPacket> STREAM_CODEC =
            StreamCodec.unit(new RequestTutorialListPacket());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestTutorialListPacket packet, IPayloadContext ctx) {
        // Queued so the list is read on the server main thread rather than on the network thread.
        ctx.enqueueWork(() -> {
            // Выполняется на серверном потоке
            List<TutorialEntry> entries = ServerTutorialManager.getEntries();

            // The reply goes back to the requesting player only; the entries list is stored in the
            // record as-is and serialized later by TutorialListPacket's encoder.
            ctx.reply(new TutorialListPacket(entries));

            AlmeRex.LOGGER.debug("[AlmeRex] Отправлен список уроков ({}) игроку {}",
                    entries.size(), ctx.player().getName().getString());
        });
    }
}
