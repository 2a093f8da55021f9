/*
 * Carries one slice of a lesson video from server to client, together with the file's total size
 * and a last-slice flag; chunk index -1 marks a failed request. The codec frames the bytes with a
 * VarInt length prefix, and the handler queues the packet to ClientPacketHandler on the client
 * main thread.
 */
package com.almerex.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Пакет: Сервер → Клиент.
 * Содержит один чанк видеофайла.
 *
 * @param videoFile     имя видеофайла (videoFile из TutorialEntry)
 * @param chunkIndex    номер чанка (0-based). -1 = ошибка
 * @param data          данные чанка
 * @param totalFileSize общий размер файла в байтах
 * @param isLastChunk   последний ли это чанк (true → файл завершён)
 */
public record VideoChunkPacket(String videoFile, long chunkIndex,
                               byte[] data, long totalFileSize, boolean isLastChunk)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VideoChunkPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("almerex", "video_chunk"));

    public static final StreamCodec<FriendlyByteBuf, VideoChunkPacket> STREAM_CODEC =
            new StreamCodec<FriendlyByteBuf, VideoChunkPacket>() {
                @Override
                public VideoChunkPacket decode(FriendlyByteBuf buf) {
                    String videoFile = buf.readUtf();
                    long chunkIndex = buf.readLong();
                    // The length prefix from encode decides the array size; for replies built by
                    // RequestVideoChunkPacket it is at most 65536.
                    int dataLen = buf.readVarInt();
                    byte[] data = new byte[dataLen];
                    // Error replies carry zero bytes, so nothing is read for them.
                    if (dataLen > 0) buf.readBytes(data);
                    long totalFileSize = buf.readLong();
                    boolean isLastChunk = buf.readBoolean();
                    return new VideoChunkPacket(videoFile, chunkIndex, data, totalFileSize, isLastChunk);
                }

                @Override
                public void encode(FriendlyByteBuf buf, VideoChunkPacket packet) {
                    buf.writeUtf(packet.videoFile());
                    buf.writeLong(packet.chunkIndex());
                    // Field order here mirrors decode: name, index, length, bytes, total size,
                    // last flag.
                    buf.writeVarInt(packet.data().length);
                    if (packet.data().length > 0) buf.writeBytes(packet.data());
                    buf.writeLong(packet.totalFileSize());
                    buf.writeBoolean(packet.isLastChunk());
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Queued so the downloader runs on the client main thread; the dist check happens inside
     * ClientPacketHandler.
     */
    public static void handle(VideoChunkPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientPacketHandler.handleVideoChunk(packet));
    }
}
