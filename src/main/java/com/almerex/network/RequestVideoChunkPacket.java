/*
 * Asks the server for one 64 KiB slice of a lesson video, named by file and zero-based index. The
 * handler runs on the main thread and accepts only names that match some entry's videoFile and
 * exist on disk. It derives the chunk count from the file size, reads the slice and replies with a
 * VideoChunkPacket. Every failure still gets a reply, with chunk index -1 and an empty data array.
 */
package com.almerex.network;

import com.almerex.AlmeRex;
import com.almerex.config.TutorialEntry;
import com.almerex.server.ServerTutorialManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Пакет: Клиент → Сервер.
 * Запрос конкретного чанка видеофайла.
 *
 * Размер чанка = 64 КБ.
 *
 * @param videoFile  имя видеофайла (videoFile из TutorialEntry)
 * @param chunkIndex индекс запрашиваемого чанка (0-based)
 */
public record RequestVideoChunkPacket(String videoFile, long chunkIndex) implements CustomPacketPayload {

    /** Размер одного чанка в байтах */
    public static final int CHUNK_SIZE = 65536; // 64 КБ

    public static final CustomPacketPayload.Type<RequestVideoChunkPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("almerex", "request_video_chunk"));

    /**
     * Writes the name as a UTF string and the index as a fixed eight-byte long; decode must read
     * them in this same order.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestVideoChunkPacket> STREAM_CODEC =
            new StreamCodec<FriendlyByteBuf, RequestVideoChunkPacket>() {
                @Override
                public RequestVideoChunkPacket decode(FriendlyByteBuf buf) {
                    return new RequestVideoChunkPacket(
                            buf.readUtf(),
                            buf.readLong()
                    );
                }

                @Override
                public void encode(FriendlyByteBuf buf, RequestVideoChunkPacket packet) {
                    buf.writeUtf(packet.videoFile());
                    buf.writeLong(packet.chunkIndex());
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestVideoChunkPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            String fileName = packet.videoFile();
            long chunkIndex = packet.chunkIndex();

            // Проверяем, что файл указан в списке уроков и существует
            if (!isListedVideo(fileName) || !ServerTutorialManager.videoExists(fileName)) {
                // Unlisted or missing file: size -1 and isLastChunk false tell the client that
                // nothing is known about the file.
                ctx.reply(new VideoChunkPacket(
                        fileName, -1, new byte[0], -1, false
                ));
                return;
            }

            Path videoPath = ServerTutorialManager.getVideoPath(fileName);

            try {
                long totalSize = Files.size(videoPath);
                // Ceiling division: a 150000-byte file gives (150000 + 65535) / 65536 = 3 chunks;
                // an empty file gives 0, so every index is then rejected below.
                long totalChunks = (totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE;

                // Проверяем корректность индекса
                if (chunkIndex < 0 || chunkIndex >= totalChunks) {
                    // An out-of-range index still reports the real size and isLastChunk true,
                    // unlike the unlisted-file reply above.
                    ctx.reply(new VideoChunkPacket(
                            fileName, -1, new byte[0], totalSize, true
                    ));
                    return;
                }

                // Читаем нужный чанк
                long offset = chunkIndex * CHUNK_SIZE;
                // Only the final chunk is shorter: for index 2 of a 150000-byte file, offset is
                // 131072 and toRead is 18928. The cast cannot overflow because the value never
                // exceeds CHUNK_SIZE.
                int toRead = (int) Math.min(CHUNK_SIZE, totalSize - offset);
                byte[] chunkData = new byte[toRead];

                try (InputStream is = Files.newInputStream(videoPath)) {
                    is.skip(offset);
                    // readNBytes keeps reading until it has toRead bytes or reaches end of stream,
                    // so a short result only appears if the file ended early.
                    int read = is.readNBytes(chunkData, 0, toRead);
                    // Если прочитали меньше запрошенного — обрезаем
                    if (read < toRead) {
                        chunkData = Arrays.copyOf(chunkData, read);
                    }
                }

                // With 3 chunks, only index 2 is flagged as last.
                boolean isLastChunk = (chunkIndex == totalChunks - 1);

                ctx.reply(new VideoChunkPacket(
                        fileName,
                        chunkIndex,
                        chunkData,
                        totalSize,
                        isLastChunk
                ));

            } catch (IOException e) {
                AlmeRex.LOGGER.error("[AlmeRex] Ошибка чтения чанка {} файла {}",
                        chunkIndex, fileName, e);
                // An I/O failure produces the same reply shape as an unlisted file.
                ctx.reply(new VideoChunkPacket(
                        fileName, -1, new byte[0], -1, false
                ));
            }
        });
    }

    /**
     * Linear scan of the current entries; a null or empty name is rejected before the loop, so it
     * cannot match an entry whose videoFile is empty.
     */
    private static boolean isListedVideo(String fileName) {
        if (fileName == null || fileName.isEmpty()) return false;
        for (TutorialEntry e : ServerTutorialManager.getEntries()) {
            if (fileName.equals(e.videoFile)) return true;
        }
        return false;
    }
}
