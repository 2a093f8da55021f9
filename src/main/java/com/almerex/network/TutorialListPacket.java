/*
 * Sends the lesson list from server to client. The encoder writes a VarInt count and then, per
 * entry, seven strings with null sent as empty and the order as a VarInt. It then adds an
 * availability flag and a size looked up through ServerTutorialManager at encode time, so the
 * entries' own transient video fields are ignored when sending. The decoder reads the same
 * sequence into new TutorialEntry objects, and the client handler forwards the list on the main
 * thread.
 */
package com.almerex.network;

import com.almerex.config.TutorialEntry;
import com.almerex.server.ServerTutorialManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Пакет: Сервер → Клиент.
 * Передаёт полный список уроков клиенту.
 *
 * Для каждого урока сервер также проставляет флаги
 * videoAvailableOnServer и videoSizeBytes, чтобы клиент
 * знал без лишних запросов, доступно ли видео.
 */
public record TutorialListPacket(List<TutorialEntry> entries) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TutorialListPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("almerex", "tutorial_list"));

    /**
     * The field order here must match encode exactly.
     */
    public static final StreamCodec<FriendlyByteBuf, TutorialListPacket> STREAM_CODEC =
            new StreamCodec<FriendlyByteBuf, TutorialListPacket>() {
                @Override
                public TutorialListPacket decode(FriendlyByteBuf buf) {
                    // Count comes from the VarInt prefix written by encode; zero yields an empty
                    // list.
                    int count = buf.readVarInt();
                    List<TutorialEntry> list = new ArrayList<>();

                    for (int i = 0; i < count; i++) {
                        // The no-argument constructor is used, so every field is set from the
                        // stream, including the two transient video fields.
                        TutorialEntry e = new TutorialEntry();
                        e.id              = buf.readUtf();
                        e.title           = buf.readUtf();
                        e.description     = buf.readUtf();
                        e.videoFile       = buf.readUtf();
                        e.category        = buf.readUtf();
                        e.thumbnailFile   = buf.readUtf();
                        e.textContent     = buf.readUtf();
                        // Order round-trips for any int; negative values simply take five VarInt
                        // bytes.
                        e.order           = buf.readVarInt();
                        e.videoAvailableOnServer = buf.readBoolean();
                        e.videoSizeBytes  = buf.readLong();
                        list.add(e);
                    }

                    return new TutorialListPacket(list);
                }

                @Override
                public void encode(FriendlyByteBuf buf, TutorialListPacket packet) {
                    buf.writeVarInt(packet.entries().size());
                    for (TutorialEntry e : packet.entries()) {
                        // Null strings become empty, so a null on the server arrives as an empty
                        // string on the client.
                        buf.writeUtf(e.id != null ? e.id : "");
                        buf.writeUtf(e.title != null ? e.title : "");
                        buf.writeUtf(e.description != null ? e.description : "");
                        buf.writeUtf(e.videoFile != null ? e.videoFile : "");
                        buf.writeUtf(e.category != null ? e.category : "");
                        buf.writeUtf(e.thumbnailFile != null ? e.thumbnailFile : "");
                        buf.writeUtf(e.textContent != null ? e.textContent : "");
                        buf.writeVarInt(e.order);

                        // Проставляем актуальный статус видео перед отправкой
                        boolean exists = ServerTutorialManager.videoExists(e.videoFile);
                        buf.writeBoolean(exists);
                        // Size -1 marks a missing video, which keeps it distinct from an existing
                        // empty file of size 0.
                        buf.writeLong(exists ? ServerTutorialManager.getVideoSize(e.videoFile) : -1L);
                    }
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The client-side dist check lives in ClientPacketHandler, so this record never references
     * client-only classes directly.
     */
    public static void handle(TutorialListPacket packet, IPayloadContext ctx) {
        // Выполняется на клиентском потоке (dist check внутри)
        ctx.enqueueWork(() -> ClientPacketHandler.handleTutorialList(packet));
    }
}
