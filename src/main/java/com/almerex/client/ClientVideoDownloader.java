package com.almerex.client;

import com.almerex.AlmeRex;
import com.almerex.network.RequestVideoChunkPacket;
import com.almerex.network.VideoChunkPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Управляет скачиванием видео с сервера по пакетам.
 * Сохраняет файлы в кэш папку игры: <папка игры>/almerex_cache/
 */
@OnlyIn(Dist.CLIENT)
public class ClientVideoDownloader {

    // Размер чанка 64 КБ
    public static final int CHUNK_SIZE = RequestVideoChunkPacket.CHUNK_SIZE;
    // Путь к кэш-папке (в папке игры)
    private static Path cacheDir;

    // Состояние загрузки текущих файлов
    private static final Map<String, DownloadState> downloads = new ConcurrentHashMap<>();

    /** Состояние загрузки файла */
    public enum DownloadStatus { IDLE, REQUESTING, DOWNLOADING, DONE, ERROR }

    /**
     * Per-file download state; removed from the map on error, save or clearCache, so a later
     * download starts afresh.
     */
    private static class DownloadState {
        final String file;
        DownloadStatus status = DownloadStatus.IDLE;
        long totalSize = 0;
        long totalChunks = 0;
        long nextToRequest = 0;
        ConcurrentSkipListMap<Long, byte[]> receivedChunks = new ConcurrentSkipListMap<>();
        Consumer<Float> onProgress;
        Consumer<Path> onDone;
        Consumer<String> onError;

        DownloadState(String file, Consumer<Float> onProgress, Consumer<Path> onDone, Consumer<String> onError) {
            this.file = file;
            this.onProgress = onProgress;
            this.onDone = onDone;
            this.onError = onError;
        }
    }

    public static void init() {
        try {
            Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
            cacheDir = gameDir.resolve("almerex_cache");
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            AlmeRex.LOGGER.error("[AlmeRex] Не удалось создать кэш директорию", e);
        }
    }

    /**
     * Начинает загрузку видео. Проверяет кэш: если файл есть, вызывает onDone сразу.
     *
     * @param videoFile имя файла видео
     * @param onProgress callback [0.0..1.0]
     * @param onDone callback с путём к локальному файлу
     * @param onError callback с сообщением об ошибке
     */
    public static void download(String videoFile,
                                 Consumer<Float> onProgress,
                                 Consumer<Path> onDone,
                                 Consumer<String> onError) {
        // Lazy init when download is called before login; if creating the folder fails cacheDir is
        // still set.
        if (cacheDir == null) init();

        // Если файл уже в кэше то сразу готово
        Path cached = cacheDir.resolve(videoFile);
        if (Files.exists(cached)) {
            AlmeRex.LOGGER.info("[AlmeRex] Видео найдено в кэше: {}", videoFile);
            if (onDone != null) onDone.accept(cached);
            return;
        }

        // Регистрируем состояние загрузки
        DownloadState state = downloads.computeIfAbsent(videoFile,
            f -> new DownloadState(f, onProgress, onDone, onError));

        if (state.status == DownloadStatus.DONE) {
            if (onDone != null) onDone.accept(cached);
            return;
        }
        // Если уже загружается то обновляем callbacks
        if (state.status == DownloadStatus.DOWNLOADING || state.status == DownloadStatus.REQUESTING) {
            state.onProgress = onProgress;
            state.onDone = onDone;
            state.onError = onError;
            return;
        }

        // Запускаем запрос первого пакета
        state.status = DownloadStatus.REQUESTING;
        state.onProgress = onProgress;
        state.onDone = onDone;
        state.onError = onError;
        AlmeRex.LOGGER.info("[AlmeRex] Запрос метаданных видео: {}", videoFile);
        // Запрос chunkIndex=-1 => сервер отвечает totalSize-пакетом
        PacketDistributor.sendToServer(
            new RequestVideoChunkPacket(videoFile, -1L));
    }

    /** Обрабатывает принятый VideoChunkPacket */
    public static void receiveChunk(VideoChunkPacket packet) {
        String file = packet.videoFile();
        DownloadState state = downloads.get(file);
        if (state == null) {
            // Without a state only a valid metadata reply is accepted; stray data chunks are
            // dropped.
            if (packet.chunkIndex() != -1 || packet.totalFileSize() <= 0) return;
            // Метаданные пришли, а записи о загрузке нет
            state = new DownloadState(file, null, null, null);
            downloads.put(file, state);
        }

        // Ошибка (файл не найден)
        if (packet.chunkIndex() == -1 && packet.totalFileSize() <= 0) {
            state.status = DownloadStatus.ERROR;
            if (state.onError != null) state.onError.accept("Видео не найдено на сервере: " + file);
            downloads.remove(file);
            return;
        }

        // Метаданные получены, начинаем скачивание
        if (packet.chunkIndex() == -1 && packet.totalFileSize() > 0) {
            state.totalSize = packet.totalFileSize();
            // Ceiling division: 150000 bytes gives (150000 + 65535) / 65536 = 3 chunks.
            state.totalChunks = (state.totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE;
            state.receivedChunks = new ConcurrentSkipListMap<>();
            state.status = DownloadStatus.DOWNLOADING;
            AlmeRex.LOGGER.info("[AlmeRex] Начинаем загрузку: {} ({} байт, {} чанков)", file, state.totalSize, state.totalChunks);
            // Запрашиваем первые чанки (до 4 одновременно)
            int concurrent = Math.min(4, (int) state.totalChunks);
            for (int i = 0; i < concurrent; i++) {
                state.nextToRequest = i;
                PacketDistributor.sendToServer(
                    new RequestVideoChunkPacket(file, i));
            }
            state.nextToRequest = concurrent;
            return;
        }

        // Получен чанк с данными
        if (state.status != DownloadStatus.DOWNLOADING) return;

        long idx = packet.chunkIndex();
        // A duplicate index overwrites, so the size count does not grow twice for one chunk.
        state.receivedChunks.put(idx, packet.data());

        // Обновляем прогресс
        float progress = (float) state.receivedChunks.size() / state.totalChunks;
        if (state.onProgress != null) state.onProgress.accept(progress);

        // Запрашиваем следующий чанк если ещё не все запрошены
        if (state.nextToRequest < state.totalChunks) {
            long nextChunk = state.nextToRequest++;
            PacketDistributor.sendToServer(
                new RequestVideoChunkPacket(file, nextChunk));
        }

        // Все чанки получены сохраняем файл
        if (state.receivedChunks.size() >= state.totalChunks) {
            finalize(file, state);
        }
    }

    private static void finalize(String file, DownloadState state) {
        if (cacheDir == null) return;
        Path outPath = cacheDir.resolve(file);
        // Имя файла приходит с сервера: не даём писать за пределы кэш-папки
        if (!outPath.normalize().startsWith(cacheDir.normalize())) {
            state.status = DownloadStatus.ERROR;
            if (state.onError != null) state.onError.accept("Ошибка сохранения: " + file);
            downloads.remove(file);
            return;
        }
        try (OutputStream os = Files.newOutputStream(outPath)) {
            // The skip-list map iterates in ascending index order, so chunks are written in file
            // order regardless of arrival order.
            for (Map.Entry<Long, byte[]> entry : state.receivedChunks.entrySet()) {
                os.write(entry.getValue());
            }
            state.status = DownloadStatus.DONE;
            AlmeRex.LOGGER.info("[AlmeRex] Видео скачано и сохранено: {}", outPath);
            if (state.onDone != null) state.onDone.accept(outPath);
            downloads.remove(file);
        } catch (IOException e) {
            state.status = DownloadStatus.ERROR;
            AlmeRex.LOGGER.error("[AlmeRex] Ошибка сохранения видео", e);
            if (state.onError != null) state.onError.accept("Ошибка сохранения: " + e.getMessage());
            downloads.remove(file);
        }
    }

    /** Статус загрузки; DONE, если файл уже в кэше */
    public static DownloadStatus getStatus(String videoFile) {
        // A file on disk counts as DONE even with no download state.
        if (cacheDir != null && Files.exists(cacheDir.resolve(videoFile)))
            return DownloadStatus.DONE;
        DownloadState state = downloads.get(videoFile);
        return state != null ? state.status : DownloadStatus.IDLE;
    }

    /** Прогресс загрузки [0..1], или 0 если не загружается */
    public static float getProgress(String videoFile) {
        DownloadState state = downloads.get(videoFile);
        if (state == null || state.totalChunks == 0) return 0f;
        return (float) state.receivedChunks.size() / state.totalChunks;
    }

    /** Путь к локальному файлу если он уже скачан */
    public static Path getCachedPath(String videoFile) {
        if (cacheDir == null) return null;
        Path p = cacheDir.resolve(videoFile);
        return Files.exists(p) ? p : null;
    }

    /** Удаляет кэш для одного файла */
    public static void clearCache(String videoFile) {
        if (cacheDir == null) return;
        try {
            Files.deleteIfExists(cacheDir.resolve(videoFile));
            // The state is dropped only if deletion did not throw.
            downloads.remove(videoFile);
        } catch (IOException ignored) {}
    }
}
