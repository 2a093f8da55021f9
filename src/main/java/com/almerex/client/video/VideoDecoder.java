/*
 * Plays a local video file inside the game GUI using FFmpeg for decoding, OpenAL for sound and a
 * GL texture for the picture. A static loader runs once on a daemon thread: it fetches the FFmpeg
 * and JavaCPP native jars for the current platform, extracts them and loads each library by
 * absolute path. Each instance then opens its file in load(), decodes on its own daemon thread
 * into two bounded queues, and presents from renderFrame on the render thread. Video goes into the
 * video queue as fixed-size RGBA frames tagged with a millisecond timestamp, and audio goes into
 * the audio queue as stereo 16-bit PCM chunks. The calls must run in order: the natives must be
 * loaded before load(), load() must finish before play or seekTo, and dispose() releases the
 * FFmpeg, OpenAL and GL resources.
 */
package com.almerex.client.video;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.joml.Matrix4f;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.GL11;

import static com.almerex.AlmeRex.LOGGER;
import static org.bytedeco.ffmpeg.global.avformat.AVSEEK_FLAG_BACKWARD;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_RGBA;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;
import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;
import static org.lwjgl.opengl.GL11.GL_CLAMP;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;

/**
 * VideoDecoder — FFmpeg-декодер видео
 *
 * Нативные библиотеки скачиваются автоматически при первом запуске
 * с Maven Central в папку <gameDir>/almerex_natives/extracted/
 */
public class VideoDecoder {

    /**
     * Every decoded frame is stretched to this size whatever the source aspect ratio. The GL
     * texture, the staging buffer and each frame array therefore hold 854 * 480 * 4 = 1,639,680
     * bytes.
     */
    private static final int TARGET_W           = 854;
    private static final int TARGET_H           = 480;
    /**
     * The decode loop stops reading once 7 frames are queued, which leaves one free slot for a
     * packet that yields an extra frame; a blocking put waits when all 8 slots are taken.
     */
    private static final int VIDEO_QUEUE_CAP    = 8;
    /**
     * Audio chunks are added with offer, so a chunk is dropped rather than waited on when 48 are
     * already queued.
     */
    private static final int AUDIO_QUEUE_CAP    = 48;
    /**
     * Buffer ids move between freeAlBuffers and the source's queue; this count fixes how much
     * decoded audio OpenAL holds at once.
     */
    private static final int AL_BUFFER_COUNT    = 6;
    /**
     * Both the resampler's output settings and alBufferData use these values; AL_FORMAT_STEREO16
     * in fillAlBuffer assumes exactly 2 channels of 16-bit samples.
     */
    private static final int AUDIO_SAMPLE_RATE  = 44100;
    private static final int AUDIO_CHANNELS     = 2;

    /**
     * These values are joined with the platform name to build the jar file names and repository
     * paths in doLoadNatives.
     */
    private static final String JAVACPP_VER  = "1.5.10";
    private static final String FFMPEG_VER   = "6.1.1-1.5.10";
    private static final String MAVEN        = "https://repo1.maven.org/maven2";

    // ── Глобальное состояние загрузки ─────────────────────────────────────────

    private static volatile boolean nativesLoaded  = false;
    /**
     * Set before the loader thread starts and cleared only on failure, so a failed load can be
     * restarted by a later ensureNativesAsync, while a successful one is blocked by nativesLoaded.
     */
    private static volatile boolean nativesLoading = false;
    /**
     * Holds the message of the last exception caught by doLoadNatives.
     */
    private static volatile String  nativesError   = null;

    // Прогресс загрузки нативных библиотек
    public static volatile String loadStatus   = "Ожидание...";
    /**
     * Written by the loader thread and meant to be polled by UI code; each jar takes an equal
     * share of the 0..1 range.
     */
    public static volatile float  loadProgress = 0f; // 0..1
    /**
     * Set at the same moment as nativesLoaded, once every listed library has been tried.
     */
    public static volatile boolean nativesReady = false;

    // ── Поля экземпляра ───────────────────────────────────────────────────────

    private final String videoPath;
    /**
     * Becomes true only after the render-thread setup in load() has finished; play() does nothing
     * until then.
     */
    private volatile boolean loaded      = false;
    private volatile boolean playing     = false;
    /**
     * Once set, it ends the decode loop and makes renderFrame return at once.
     */
    private volatile boolean disposed    = false;
    /**
     * Set when av_read_frame returns a negative value and cleared by seekTo; isEOF also waits for
     * the video queue to drain.
     */
    private volatile boolean decodeEOF   = false;

    /**
     * While playing, renderFrame sets this from the wall clock; seekTo sets it directly, and pause
     * copies it into pausedAtMs.
     */
    private final AtomicLong currentPositionMs = new AtomicLong(0);
    /**
     * Container duration converted to ms, or 0 when unknown, in which case renderFrame does not
     * clamp the clock.
     */
    private volatile long durationMs    = 0;
    /**
     * -1 means no pending seek; decodeLoop applies a target only when a new decode thread starts,
     * then resets it.
     */
    private volatile long seekTargetMs  = -1;
    /**
     * The nanoTime at which position 0 would have played, so position = (now - playStartWall) /
     * 1,000,000. For example, resuming at pausedAtMs 5,000 sets it 5,000,000,000 ns before now, so
     * the clock reads 5,000.
     */
    private volatile long playStartWall = 0;
    /**
     * Position shown while not playing, and the base the clock restarts from in play().
     */
    private volatile long pausedAtMs    = 0;

    // ── FFmpeg объекты ────────────────────────────────────────────────────────

    private AVFormatContext fmtCtx;
    private AVCodecContext  vidCtx;
    private AVCodecContext  audCtx;
    private SwsContext      swsCtx;
    private SwrContext      swrCtx;

    /**
     * -1 means the stream is absent. audioStreamIdx is also reset to -1 when the audio decoder or
     * resampler cannot be set up, so the video then plays without sound.
     */
    private int    videoStreamIdx = -1;
    private int    audioStreamIdx = -1;
    /**
     * Seconds per timestamp tick of the video stream, used to turn frame pts into milliseconds.
     */
    private double videoTimeBase;

    // ── Очереди ───────────────────────────────────────────────────────────────

    private final BlockingQueue<VideoFrame> videoQueue = new LinkedBlockingQueue<>(VIDEO_QUEUE_CAP);
    /**
     * Each entry is one resampled chunk of interleaved stereo 16-bit PCM, taken by fillAlBuffer.
     */
    private final BlockingQueue<byte[]>     audioQueue = new LinkedBlockingQueue<>(AUDIO_QUEUE_CAP);

    /**
     * Frame last chosen for display. It is kept between calls, so renderFrame uploads it again on
     * each call until a newer frame is due.
     */
    private volatile VideoFrame pendingSwap = null;

    // ── Рендер ────────────────────────────────────────────────────────────────

    private DynamicTexture   videoTexture;
    private ResourceLocation texLocation;
    /**
     * -1 until load() creates the texture and again after dispose; renderFrame draws nothing while
     * it is -1.
     */
    private int glTextureId = -1;
    /**
     * Direct staging buffer for glTexSubImage2D, sized to one full frame.
     */
    private ByteBuffer frameBuffer;

    // ── OpenAL ────────────────────────────────────────────────────────────────

    private int   alSource  = -1;
    private int[] alBuffers = null;
    /**
     * Ids of buffers not queued on the source. tickOpenAL fills it from the render thread, and
     * seekTo fills it from its caller's thread.
     */
    private final Deque<Integer> freeAlBuffers = new ArrayDeque<>();
    /**
     * Kept in 0..1 by setVolume and applied to the source's gain.
     */
    private volatile float volume = 1.0f;

    // ── Декод-поток ───────────────────────────────────────────────────────────

    private Thread decodeThread;

    /**
     * Only stores the path; nothing is opened or allocated until load().
     */
    public VideoDecoder(String videoPath) {
        this.videoPath = videoPath;
    }

    // ─── АВТОЗАГРУЗКА НАТИВНЫХ БИБЛИОТЕК ────────────────────────────────────

    /** Папка данных мода */
    private static Path getNativesDir() {
        // Errors from directory creation are ignored here; doLoadNatives calls createDirectories
        // again on a subdirectory, and that call does throw.
        Path dir = Minecraft.getInstance().gameDirectory
                .toPath().resolve("almerex_natives");
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        return dir;
    }

    /** Определить платформу */
    private static String getPlatform() {
        // Maps OS and CPU to a native classifier: any Windows maps to x86_64, any OS that is
        // neither Windows nor macOS is treated as Linux, and "aarch64" or "arm" selects the arm64
        // build. For example, "Mac OS X" on "aarch64" gives "macosx-arm64".
        String os   = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (os.contains("win"))  return "windows-x86_64";
        if (os.contains("mac"))  return (arch.contains("aarch64") || arch.contains("arm")) ? "macosx-arm64" : "macosx-x86_64";
        return (arch.contains("aarch64") || arch.contains("arm")) ? "linux-arm64" : "linux-x86_64";
    }

    /**
     * Запустить асинхронную загрузку нативных библиотек.
     * Ничего не блокирует.
     */
    public static void ensureNativesAsync() {
        // Returns at once when loading is finished or in progress, so repeated calls from UI code
        // start at most one loader in the usual single-threaded use.
        if (nativesLoaded || nativesLoading) return;
        nativesLoading = true;
        // A daemon thread, so a slow download does not keep the JVM alive on exit.
        Thread t = new Thread(VideoDecoder::doLoadNatives, "AlmeRex-NativeLoader");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs on the loader thread. It downloads missing jars, extracts their native files, points
     * JavaCPP at the extraction folder, then loads the FFmpeg libraries followed by the JNI
     * wrappers. Any exception records the error and leaves the loader restartable.
     */
    private static void doLoadNatives() {
        try {
            String platform  = getPlatform();
            Path nativesDir  = getNativesDir();
            Path extractDir  = nativesDir.resolve("extracted");
            Files.createDirectories(extractDir);

            LOGGER.info("[AlmeRex] Платформа: {}", platform);
            loadStatus = "Определена платформа: " + platform;

            // Each row holds a label, a version, a download URL and a local file name; the loop
            // reads the label, URL and file name.
            String[][] jars = {
                { "javacpp", JAVACPP_VER,
                  MAVEN + "/org/bytedeco/javacpp/" + JAVACPP_VER + "/javacpp-" + JAVACPP_VER + "-" + platform + ".jar",
                  "javacpp-" + JAVACPP_VER + "-" + platform + ".jar" },
                { "ffmpeg", FFMPEG_VER,
                  MAVEN + "/org/bytedeco/ffmpeg/" + FFMPEG_VER + "/ffmpeg-" + FFMPEG_VER + "-" + platform + ".jar",
                  "ffmpeg-" + FFMPEG_VER + "-" + platform + ".jar" },
            };

            for (int ji = 0; ji < jars.length; ji++) {
                String name    = jars[ji][0];
                String jarFile = jars[ji][3];
                String url     = jars[ji][2];
                Path   dest    = nativesDir.resolve(jarFile);

                // A cached jar smaller than 64 KiB is treated as incomplete and downloaded again.
                if (!Files.exists(dest) || Files.size(dest) < 65536) {
                    loadStatus = "Скачивание " + name + " (" + (ji+1) + "/" + jars.length + ")...";
                    // Progress for jar ji starts at ji / count; for example, the second of two
                    // jars starts at 0.5.
                    loadProgress = (float) ji / jars.length;
                    LOGGER.info("[AlmeRex] Скачиваю: {}", url);
                    downloadWithProgress(url, dest, ji, jars.length);
                    LOGGER.info("[AlmeRex] Скачан: {} ({} КБ)", jarFile, Files.size(dest) / 1024);
                } else {
                    LOGGER.info("[AlmeRex] Уже есть: {}", jarFile);
                }

                loadStatus = "Распаковка " + name + "...";
                // Extraction runs for cached jars too, but extractNatives skips files that already
                // exist and are non-empty.
                extractNatives(dest, extractDir, platform);
            }

            // ── Ключевой шаг: сообщаем JavaCPP где искать нативки ─────────
            String libPath = extractDir.toAbsolutePath().toString();
            // These properties point JavaCPP's loader at the extraction folder for lookup and
            // caching, with an empty platform extension.
            System.setProperty("org.bytedeco.javacpp.pathsFirst", "true");
            System.setProperty("org.bytedeco.javacpp.platform.paths", libPath);
            System.setProperty("org.bytedeco.javacpp.cachedir",        libPath);
            System.setProperty("org.bytedeco.javacpp.platform.extension", "");

            loadStatus = "Загрузка библиотек...";

            // The extension is chosen from the platform prefix and used below to pick library
            // files.
            String ext = platform.startsWith("windows") ? ".dll"
                       : platform.startsWith("macosx")  ? ".dylib" : ".so";

            // ── Загружаем нативки напрямую через System.load(путь) ─────────
            // Порядок важен: avutil → swresample → avcodec → avformat → swscale
            String[] libOrder = {
                "avutil",
                "swresample",
                "avcodec",
                "avformat",
                "swscale",
                "postproc",
                "avfilter",
                "avdevice",
            };
            for (String lib : libOrder) {
                loadLibAbsolute(extractDir, lib, ext);
            }

            // JNI-обёртки JavaCPP
            String[] jniOrder = {
                "jnijavacpp",
                "jniavutil",
                "jniswresample",
                "jniavcodec",
                "jniavformat",
                "jniswscale",
            };
            for (String lib : jniOrder) {
                loadLibAbsolute(extractDir, lib, ext);
            }

            // Добавляем путь в java.library.path на случай если понадобится
            System.setProperty("java.library.path",
                    libPath + File.pathSeparator + System.getProperty("java.library.path", ""));

            // Reached once every listed library has been tried; loadLibAbsolute reports load
            // problems only to the log.
            nativesLoaded = true;
            nativesReady  = true;
            loadProgress  = 1f;
            loadStatus    = "Готово!";
            LOGGER.info("[AlmeRex] FFmpeg нативники загружены из {}", extractDir);

        } catch (Exception e) {
            // Clearing nativesLoading lets ensureNativesAsync start again. Jars and extracted
            // files already on disk are reused on the retry.
            nativesError  = e.getMessage();
            nativesLoading = false;
            loadStatus = "Ошибка: " + e.getMessage();
            LOGGER.error("[AlmeRex] Ошибка загрузки нативников", e);
        }
    }

    /** Скачать JAR по блокам с отслеживанием прогресса */
    private static void downloadWithProgress(String urlStr, Path dest,
                                             int fileIdx, int fileCount) throws Exception {
        // Connect timeout is 20 s and read timeout 180 s; any status other than 200 throws and
        // fails the whole native load.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(180_000);
        conn.setRequestProperty("User-Agent", "AlmeRex/1.0");
        if (conn.getResponseCode() != 200)
            throw new Exception("HTTP " + conn.getResponseCode() + ": " + urlStr);

        // getContentLengthLong returns -1 when the length is unknown; progress within the file
        // then stays 0 and the status shows kilobytes.
        long total = conn.getContentLengthLong();
        // Data is written to a .tmp sibling and moved into place only after the stream ends, so an
        // interrupted download never leaves a partial file under the jar's own name.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");

        try (InputStream in = conn.getInputStream();
             OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                float fileProg = total > 0 ? (float) done / total : 0f;
                // For example, the second of two files half downloaded gives (1 + 0.5) / 2 = 0.75
                // overall.
                loadProgress = (fileIdx + fileProg) / fileCount;
                // Integer division shows whole megabytes, so a file under 1 MB reads 0/0 MB.
                loadStatus = "Скачивание " + dest.getFileName() + "... " +
                        (total > 0 ? (done / 1024 / 1024) + "/" + (total / 1024 / 1024) + " МБ"
                                   : (done / 1024) + " КБ");
            }
        }
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Извлечь .dll/.so/.dylib из JAR в папку extracted */
    private static void extractNatives(Path jarPath, Path dest, String platform) throws Exception {
        // An entry is kept when it ends in .dll or .dylib, or matches .so with optional numeric
        // suffixes such as name.so.1.2, and its path contains the platform string or "jni".
        try (ZipFile zip = new ZipFile(jarPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                boolean isNative = (name.endsWith(".dll") || name.matches(".*\\.so(\\.\\d+)*") || name.endsWith(".dylib"))
                        && (name.contains(platform) || name.contains("jni"));
                if (!isNative) continue;

                // Directory parts are dropped, so entries with the same file name land on one
                // path, and the first one written is kept because of the check below.
                String fn  = name.contains("/") ? name.substring(name.lastIndexOf('/') + 1) : name;
                Path   out = dest.resolve(fn);
                // Existing non-empty files are not overwritten, even when the jar has changed.
                if (Files.exists(out) && Files.size(out) > 0) continue;

                LOGGER.info("[AlmeRex] Извлекаю: {}", fn);
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Загружает библиотеку по абсолютному пути через System.load().
     * Ищет файл по имени без учёта версии (например "avutil" найдёт "avutil-58.dll").
     */
    private static void loadLibAbsolute(Path dir, String name, String ext) {
        // A file matches when its lower-cased name contains the given name and ends with the
        // extension or contains it followed by a dot, as in versioned .so names. Because matching
        // is by substring, the FFmpeg pass also picks up wrappers such as jniavutil.
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> {
                String fn = p.getFileName().toString().toLowerCase();
                return fn.contains(name) && (fn.endsWith(ext) || fn.contains(ext + "."));
            })
            .sorted()
            .forEach(p -> {
                // An UnsatisfiedLinkError is logged at debug level and skipped, so a file tried
                // too early in the FFmpeg pass is tried again in the JNI pass.
                try {
                    System.load(p.toAbsolutePath().toString());
                    LOGGER.info("[AlmeRex] Загружена: {}", p.getFileName());
                } catch (UnsatisfiedLinkError ex) {
                    LOGGER.debug("[AlmeRex] Пропускаем {}: {}", p.getFileName(), ex.getMessage());
                }
            });
        } catch (Exception e) {
            // Errors listing the folder are logged, not thrown, so the caller goes on with the
            // next library.
            LOGGER.warn("[AlmeRex] loadLibAbsolute error {}: {}", name, e.getMessage());
        }
    }

    // ─── LOAD ────────────────────────────────────────────────────────────────

    public void load() throws Exception {
        // Precondition: the native loader has finished. The method runs on the caller's thread and
        // then blocks for up to 10 s while the render thread creates GL and AL objects.
        if (!nativesLoaded) {
            throw new Exception("FFmpeg нативники ещё не загружены");
        }

        File f = new File(videoPath);
        if (!f.exists()) throw new Exception("Видеофайл не найден: " + videoPath);

        // Limits FFmpeg's own logging to errors.
        avutil.av_log_set_level(AV_LOG_ERROR);

        fmtCtx = new AVFormatContext(null);
        if (avformat.avformat_open_input(fmtCtx, videoPath, null, null) < 0)
            throw new Exception("Не удалось открыть файл: " + videoPath);
        if (avformat.avformat_find_stream_info(fmtCtx, (AVDictionary) null) < 0)
            throw new Exception("Не удалось прочитать потоки");

        // FFmpeg reports container duration in microseconds; for example, 90,500,000 becomes
        // 90,500 ms.
        durationMs = fmtCtx.duration() > 0 ? fmtCtx.duration() / 1000 : 0;

        // Only the first video stream and the first audio stream are used; other streams are
        // skipped by the decode loop.
        for (int i = 0; i < fmtCtx.nb_streams(); i++) {
            int type = fmtCtx.streams(i).codecpar().codec_type();
            if (type == AVMEDIA_TYPE_VIDEO && videoStreamIdx < 0) videoStreamIdx = i;
            if (type == AVMEDIA_TYPE_AUDIO && audioStreamIdx < 0) audioStreamIdx = i;
        }
        if (videoStreamIdx < 0) throw new Exception("Нет видеодорожки");

        // Видео декодер
        AVStream vs = fmtCtx.streams(videoStreamIdx);
        AVCodec  vc = avcodec.avcodec_find_decoder(vs.codecpar().codec_id());
        if (vc == null || vc.isNull()) throw new Exception("Кодек не поддерживается");
        vidCtx = avcodec.avcodec_alloc_context3(vc);
        avcodec.avcodec_parameters_to_context(vidCtx, vs.codecpar());
        // Uses one decoding thread fewer than the available cores, with a minimum of one; 8 cores
        // give 7.
        vidCtx.thread_count(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        if (avcodec.avcodec_open2(vidCtx, vc, (AVDictionary) null) < 0)
            throw new Exception("Не удалось открыть декодер");

        videoTimeBase = (double) vs.time_base().num() / vs.time_base().den();

        // The source size and pixel format are read once here; the scaler stretches to the fixed
        // RGBA size with bilinear filtering.
        swsCtx = swscale.sws_getContext(
                vidCtx.width(), vidCtx.height(), vidCtx.pix_fmt(),
                TARGET_W, TARGET_H, AV_PIX_FMT_RGBA,
                SWS_BILINEAR, null, null, (DoublePointer) null);
        if (swsCtx == null || swsCtx.isNull()) throw new Exception("Не удалось создать SWS");

        // Аудио
        if (audioStreamIdx >= 0) {
            AVStream as = fmtCtx.streams(audioStreamIdx);
            AVCodec  ac = avcodec.avcodec_find_decoder(as.codecpar().codec_id());
            if (ac != null && !ac.isNull()) {
                audCtx = avcodec.avcodec_alloc_context3(ac);
                avcodec.avcodec_parameters_to_context(audCtx, as.codecpar());
                avcodec.avcodec_open2(audCtx, ac, (AVDictionary) null);
                swrCtx = new SwrContext(null);
                AVChannelLayout outLayout = new AVChannelLayout();
                // The output is the default 2-channel layout, S16, at 44,100 Hz, matching what
                // fillAlBuffer hands to OpenAL.
                avutil.av_channel_layout_default(outLayout, AUDIO_CHANNELS);
                int ret = swresample.swr_alloc_set_opts2(
                        swrCtx, outLayout, AV_SAMPLE_FMT_S16, AUDIO_SAMPLE_RATE,
                        audCtx.ch_layout(), audCtx.sample_fmt(), audCtx.sample_rate(),
                        0, null);
                outLayout.close();
                if (ret < 0 || swresample.swr_init(swrCtx) < 0) {
                    swrCtx = null;
                    audioStreamIdx = -1;
                }
            } else {
                audioStreamIdx = -1;
            }
        }

        // Текстура
        CompletableFuture<Void> tex = new CompletableFuture<>();
        Minecraft.getInstance().execute(() -> {
            try {
                int[] ids = new int[1];
                GL11.glGenTextures(ids);
                glTextureId = ids[0];
                GL11.glBindTexture(GL_TEXTURE_2D, glTextureId);
                GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP);
                GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP);
                // allocateDirect returns zeroed memory, so the texture starts fully black and
                // transparent before the first frame arrives.
                ByteBuffer black = ByteBuffer.allocateDirect(TARGET_W * TARGET_H * 4);
                GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
                        TARGET_W, TARGET_H, 0, GL_RGBA, GL_UNSIGNED_BYTE, black);
                frameBuffer = ByteBuffer.allocateDirect(TARGET_W * TARGET_H * 4)
                        .order(ByteOrder.nativeOrder());
                // This texture is registered under a fixed name and released in dispose; drawing
                // uses glTextureId.
                NativeImage img = new NativeImage(NativeImage.Format.RGBA, TARGET_W, TARGET_H, true);
                videoTexture = new DynamicTexture(img);
                texLocation  = Minecraft.getInstance().getTextureManager()
                        .register("almerex_video_frame", videoTexture);
                // OpenAL is set up on the same thread where tickOpenAL later runs from
                // renderFrame.
                if (audioStreamIdx >= 0) initOpenAL();
                tex.complete(null);
            } catch (Exception e) {
                tex.completeExceptionally(e);
            }
        });

        // A timeout or a failed setup becomes an exception from load(), and loaded stays false.
        try {
            tex.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new Exception("Таймаут создания текстуры");
        } catch (ExecutionException e) {
            throw new Exception("Ошибка текстуры: " + e.getCause().getMessage());
        }

        // Set last, so play() cannot start before streams, scaler, texture and audio are ready.
        loaded = true;
        LOGGER.info("[AlmeRex] Загружено {}x{}, {}мс", vidCtx.width(), vidCtx.height(), durationMs);
    }

    // ─── OPENAL ──────────────────────────────────────────────────────────────

    private void initOpenAL() {
        // All buffers start in the free pool; the source does not loop and takes its gain from the
        // current volume.
        alBuffers = new int[AL_BUFFER_COUNT];
        AL10.alGenBuffers(alBuffers);
        for (int b : alBuffers) freeAlBuffers.add(b);
        alSource = AL10.alGenSources();
        AL10.alSourcef(alSource, AL10.AL_GAIN, volume);
        AL10.alSourcei(alSource, AL10.AL_LOOPING, AL10.AL_FALSE);
    }

    /**
     * Called from renderFrame on each frame. It does nothing unless audio exists and playback is
     * on.
     */
    private void tickOpenAL() {
        if (alSource < 0 || !playing) return;
        // Processed buffers have finished playing and can be unqueued and returned to the pool.
        int processed = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED);
        while (processed-- > 0) freeAlBuffers.add(AL10.alSourceUnqueueBuffers(alSource));
        // Every buffer that is not queued is in the free pool, so filling the pool fills the queue.
        while (!freeAlBuffers.isEmpty() && fillAlBuffer(freeAlBuffers.peek())) freeAlBuffers.poll();
        // An OpenAL source stops when it runs out of queued data; this restarts it once new
        // buffers are queued.
        if (AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING &&
                AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED) > 0 && playing) {
            AL10.alSourcePlay(alSource);
        }
    }

    /**
     * Returns false without touching the buffer when no PCM is waiting, so tickOpenAL leaves the
     * id in the pool. Each chunk's length sets its duration: 4,096 bytes are 1,024 stereo samples,
     * about 23 ms at 44.1 kHz.
     */
    private boolean fillAlBuffer(int bufId) {
        byte[] pcm = audioQueue.poll();
        if (pcm == null) return false;
        ByteBuffer bb = ByteBuffer.allocateDirect(pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(pcm).flip();
        AL10.alBufferData(bufId, AL10.AL_FORMAT_STEREO16, bb, AUDIO_SAMPLE_RATE);
        AL10.alSourceQueueBuffers(alSource, bufId);
        return true;
    }

    // ─── PLAYBACK ────────────────────────────────────────────────────────────

    public void play() {
        // Does nothing before load() or while already playing. It moves the clock base so time
        // continues from pausedAtMs, then starts a decode thread if none is alive.
        if (!loaded || playing) return;
        playStartWall = System.nanoTime() - pausedAtMs * 1_000_000L;
        playing = true;
        if (alSource >= 0) AL10.alSourcePlay(alSource);
        startDecodeThread();
    }

    /**
     * The decode thread keeps running but idles in 10 ms sleeps while playing is false;
     * renderFrame then shows pausedAtMs.
     */
    public void pause() {
        playing     = false;
        pausedAtMs  = currentPositionMs.get();
        if (alSource >= 0) AL10.alSourcePause(alSource);
    }

    /**
     * Interrupts the decode thread and waits for it; the position is left unchanged.
     */
    public void stop() {
        playing = false;
        if (alSource >= 0) AL10.alSourceStop(alSource);
        interruptDecode();
    }

    /**
     * Stops decoding, empties both queues and returns every queued OpenAL buffer to the pool, then
     * records the target. The seek itself happens when decodeLoop next starts, either right away
     * if playback was on or on the next play().
     */
    public void seekTo(long ms) {
        boolean was = playing;
        stop();
        videoQueue.clear();
        audioQueue.clear();
        if (alSource >= 0) {
            AL10.alSourceStop(alSource);
            // A stopped source marks all its queued buffers as processed, so each one can be
            // unqueued here.
            int q = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
            while (q-- > 0) freeAlBuffers.add(AL10.alSourceUnqueueBuffers(alSource));
        }
        seekTargetMs = ms;
        // Setting both fields now means a paused player already reports and shows the new
        // position.
        currentPositionMs.set(ms);
        pausedAtMs  = ms;
        decodeEOF   = false;
        if (was) {
            // For example, seeking to 30,000 ms sets the base 30,000,000,000 ns before now, so the
            // clock reads 30,000.
            playStartWall = System.nanoTime() - ms * 1_000_000L;
            playing = true;
            startDecodeThread();
        }
    }

    /**
     * For example, 1.5 becomes 1.0 and -0.2 becomes 0.
     */
    public void setVolume(float v) {
        volume = Math.max(0f, Math.min(1f, v));
        if (alSource >= 0) AL10.alSourcef(alSource, AL10.AL_GAIN, volume);
    }

    // ─── DECODE THREAD ───────────────────────────────────────────────────────

    private void startDecodeThread() {
        // Ensures at most one decode thread per instance.
        if (decodeThread != null && decodeThread.isAlive()) return;
        decodeThread = new Thread(this::decodeLoop, "AlmeRex-FFmpeg-Decode");
        decodeThread.setDaemon(true);
        decodeThread.start();
    }

    /**
     * Waits at most 600 ms for the thread to end, then drops the reference either way.
     */
    private void interruptDecode() {
        if (decodeThread != null) {
            decodeThread.interrupt();
            try { decodeThread.join(600); } catch (InterruptedException ignored) {}
            decodeThread = null;
        }
    }

    /**
     * Runs on the decode thread. It allocates reusable frames and one RGBA buffer of 854 * 480 * 4
     * bytes (alignment 1), applies any pending seek, then reads and dispatches packets until
     * interrupted, disposed or out of input, and frees everything in the finally block.
     */
    private void decodeLoop() {
        AVPacket pkt    = avcodec.av_packet_alloc();
        AVFrame  rawFrm = avutil.av_frame_alloc();
        AVFrame  rgbaFrm= avutil.av_frame_alloc();
        int bufSize = avutil.av_image_get_buffer_size(AV_PIX_FMT_RGBA, TARGET_W, TARGET_H, 1);
        BytePointer rgbaBuf = new BytePointer(avutil.av_malloc(bufSize));
        avutil.av_image_fill_arrays(rgbaFrm.data(), rgbaFrm.linesize(), rgbaBuf,
                AV_PIX_FMT_RGBA, TARGET_W, TARGET_H, 1);

        if (seekTargetMs >= 0) {
            // With stream index -1 the timestamp is in microseconds, hence ms * 1000; for example,
            // 12,345 ms becomes 12,345,000. BACKWARD lands on a keyframe at or before the target,
            // and flushing drops frames still buffered from the old position.
            avformat.av_seek_frame(fmtCtx, -1, seekTargetMs * 1000L, AVSEEK_FLAG_BACKWARD);
            avcodec.avcodec_flush_buffers(vidCtx);
            if (audCtx != null) avcodec.avcodec_flush_buffers(audCtx);
            seekTargetMs = -1;
        }

        try {
            while (!Thread.currentThread().isInterrupted() && !disposed) {
                // While paused, no packets are read.
                if (!playing) { Thread.sleep(10); continue; }
                // Reading pauses while 7 or more frames are queued; audio has no matching check.
                if (videoQueue.size() >= VIDEO_QUEUE_CAP - 1) { Thread.sleep(4); continue; }

                int ret = avformat.av_read_frame(fmtCtx, pkt);
                // Any negative return, whether end of file or a read error, ends the thread and
                // marks EOF.
                if (ret < 0) { decodeEOF = true; break; }

                if (pkt.stream_index() == videoStreamIdx) {
                    processVideo(pkt, rawFrm, rgbaFrm, rgbaBuf);
                } else if (pkt.stream_index() == audioStreamIdx && audCtx != null) {
                    processAudio(pkt, rawFrm);
                }
                // Each packet is unreferenced after use so av_read_frame can refill the same
                // packet.
                avcodec.av_packet_unref(pkt);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the blocking call cleared.
            Thread.currentThread().interrupt();
        } finally {
            avutil.av_frame_free(rawFrm);
            avutil.av_frame_free(rgbaFrm);
            avutil.av_free(rgbaBuf);
            avcodec.av_packet_free(pkt);
        }
    }

    /**
     * Sends one packet, then drains every frame it produced until the decoder returns EAGAIN, EOF
     * or another negative value. The shared RGBA buffer is copied into a new array before
     * queueing, because the next frame overwrites it, and put blocks while the queue is full.
     */
    private void processVideo(AVPacket pkt, AVFrame raw, AVFrame rgba, BytePointer buf)
            throws InterruptedException {
        if (avcodec.avcodec_send_packet(vidCtx, pkt) < 0) return;
        while (true) {
            int r = avcodec.avcodec_receive_frame(vidCtx, raw);
            if (r == avutil.AVERROR_EAGAIN() || r == avutil.AVERROR_EOF() || r < 0) break;
            swscale.sws_scale(swsCtx, raw.data(), raw.linesize(),
                    0, vidCtx.height(), rgba.data(), rgba.linesize());
            long pts = raw.best_effort_timestamp();
            // For example, with a time base of 1/90,000 a pts of 180,000 gives 2,000 ms; a missing
            // pts gives 0, which renderFrame treats as due.
            long ptsMs = pts == avutil.AV_NOPTS_VALUE ? 0 : (long)(pts * videoTimeBase * 1000.0);
            byte[] bytes = new byte[TARGET_W * TARGET_H * 4];
            buf.get(bytes);
            videoQueue.put(new VideoFrame(ptsMs, bytes));
        }
    }

    /**
     * Output capacity covers samples still held by the resampler plus the new ones, rescaled to
     * 44.1 kHz and rounded up. For a 48 kHz source with no delay and 1,024 samples: 1,024 * 44,100
     * / 48,000 = 940.8, giving 941.
     */
    private void processAudio(AVPacket pkt, AVFrame raw) {
        if (swrCtx == null || audCtx == null) return;
        if (avcodec.avcodec_send_packet(audCtx, pkt) < 0) return;
        while (true) {
            int r = avcodec.avcodec_receive_frame(audCtx, raw);
            if (r == avutil.AVERROR_EAGAIN() || r == avutil.AVERROR_EOF() || r < 0) break;
            try {
                int delay = (int) swresample.swr_get_delay(swrCtx, audCtx.sample_rate());
                int out   = (int) avutil.av_rescale_rnd(
                        delay + raw.nb_samples(), AUDIO_SAMPLE_RATE, audCtx.sample_rate(),
                        avutil.AV_ROUND_UP);
                if (out <= 0) continue;
                // A fresh output frame is allocated for each input frame and freed in finally,
                // even when a continue skips the rest.
                AVFrame outFrame = avutil.av_frame_alloc();
                try {
                    outFrame.nb_samples(out);
                    outFrame.format(AV_SAMPLE_FMT_S16);
                    outFrame.sample_rate(AUDIO_SAMPLE_RATE);
                    AVChannelLayout outLayout = new AVChannelLayout();
                    avutil.av_channel_layout_default(outLayout, AUDIO_CHANNELS);
                    avutil.av_channel_layout_copy(outFrame.ch_layout(), outLayout);
                    outLayout.close();
                    if (avutil.av_frame_get_buffer(outFrame, 0) < 0) continue;
                    // swr_convert_frame sets nb_samples to the count actually written, which is
                    // what sizes the chunk below.
                    int got = swresample.swr_convert_frame(swrCtx, outFrame, raw);
                    if (got >= 0 && outFrame.nb_samples() > 0) {
                        // S16 output is interleaved, so plane 0 holds every sample: 941 samples
                        // give 941 * 2 * 2 = 3,764 bytes.
                        int pcmBytes = outFrame.nb_samples() * AUDIO_CHANNELS * 2;
                        byte[] pcm   = new byte[pcmBytes];
                        outFrame.data(0).get(pcm, 0, Math.min(pcmBytes, pcm.length));
                        // A non-blocking offer: the chunk is dropped when 48 are already queued.
                        audioQueue.offer(pcm);
                    }
                } finally { avutil.av_frame_free(outFrame); }
            } catch (Exception e) { swrCtx = null; break; }
        }
    }

    // ─── RENDER FRAME ────────────────────────────────────────────────────────

    public void renderFrame(GuiGraphics g, int x, int y, int w, int h) {
        // Must run on the render thread each frame. It returns until load() has made the texture,
        // and OpenAL buffers are refilled only while this method is called.
        if (disposed || glTextureId < 0 || texLocation == null) return;

        tickOpenAL();

        long nowMs;
        if (playing) {
            // For example, a base set 2 s ago gives 2,000 ms, clamped to the duration when that is
            // known.
            nowMs = (System.nanoTime() - playStartWall) / 1_000_000L;
            if (durationMs > 0) nowMs = Math.min(nowMs, durationMs);
            currentPositionMs.set(nowMs);
        } else {
            nowMs = pausedAtMs;
        }

        // Polls every queued frame due within 40 ms of now and keeps the last one. With now =
        // 1,000 and a queue of 960, 1,000, 1,033 and 1,066, the first three are taken, 1,066 >
        // 1,040 stays queued, and 1,033 is shown.
        VideoFrame frame = pendingSwap;
        pendingSwap = null;
        while (true) {
            VideoFrame peek = videoQueue.peek();
            if (peek == null || peek.ptsMs > nowMs + 40) break;
            frame = videoQueue.poll();
        }
        if (frame != null) pendingSwap = frame;

        // The frame is copied into the direct buffer and uploaded into the existing 854x480
        // storage; the texture is not reallocated.
        if (pendingSwap != null && frameBuffer != null) {
            byte[] rgba = pendingSwap.rgba;
            frameBuffer.clear();
            frameBuffer.put(rgba, 0, Math.min(rgba.length, frameBuffer.capacity()));
            frameBuffer.flip();
            GL11.glBindTexture(GL_TEXTURE_2D, glTextureId);
            GL11.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, TARGET_W, TARGET_H,
                    GL_RGBA, GL_UNSIGNED_BYTE, frameBuffer);
        }

        // ── Рендерим через RenderSystem ───────────────────────────────────
        try {
            // Draws one quad with the position-texture shader, mapping texture coordinate (0, 0)
            // to the top-left corner (x, y). Drawing errors are swallowed so one failed frame does
            // not break the screen.
            RenderSystem.setShaderTexture(0, glTextureId);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            BufferBuilder buf = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            Matrix4f matrix = g.pose().last().pose();
            // The vertices go bottom-left, bottom-right, top-right, top-left in screen space,
            // where y grows downward.
            buf.addVertex(matrix, x,     y + h, 0f).setUv(0f, 1f);
            buf.addVertex(matrix, x + w, y + h, 0f).setUv(1f, 1f);
            buf.addVertex(matrix, x + w, y,     0f).setUv(1f, 0f);
            buf.addVertex(matrix, x,     y,     0f).setUv(0f, 0f);
            BufferUploader.drawWithShader(buf.buildOrThrow());
        } catch (Exception ignored) {}
    }

    // ─── ACCESSORS ───────────────────────────────────────────────────────────

    public long    getDurationMs()        { return durationMs; }
    /**
     * Returns the value last set by renderFrame or seekTo, not the decoder's read position.
     */
    public long    getCurrentPositionMs() { return currentPositionMs.get(); }
    public boolean isLoaded()             { return loaded; }
    /**
     * True only once reading has ended and renderFrame has taken every queued frame.
     */
    public boolean isEOF()                { return decodeEOF && videoQueue.isEmpty(); }

    // ─── DISPOSE ─────────────────────────────────────────────────────────────

    public void dispose() {
        // Marks the instance disposed first so the decode loop and renderFrame stop, and stop()
        // joins the decode thread before the native contexts below are freed. OpenAL objects are
        // deleted on the calling thread, while GL work is deferred to the render thread.
        disposed = true;
        stop();
        if (alSource >= 0) {
            AL10.alSourceStop(alSource);
            int q = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
            while (q-- > 0) AL10.alSourceUnqueueBuffers(alSource);
            AL10.alDeleteSources(alSource);
        }
        if (alBuffers != null) AL10.alDeleteBuffers(alBuffers);
        // Each FFmpeg object is freed only when it was created, and the input is closed last.
        if (swsCtx != null && !swsCtx.isNull()) swscale.sws_freeContext(swsCtx);
        if (swrCtx != null && !swrCtx.isNull()) swresample.swr_free(swrCtx);
        if (vidCtx != null && !vidCtx.isNull()) avcodec.avcodec_free_context(vidCtx);
        if (audCtx != null && !audCtx.isNull()) avcodec.avcodec_free_context(audCtx);
        if (fmtCtx != null && !fmtCtx.isNull()) avformat.avformat_close_input(fmtCtx);

        if (glTextureId >= 0) {
            // The id is captured before glTextureId is reset, so the deferred call deletes the
            // right texture while renderFrame already sees -1.
            final int texId = glTextureId;
            glTextureId = -1;
            // Удаление GL-текстуры выполняется в потоке рендера
            RenderSystem.recordRenderCall(() -> GL11.glDeleteTextures(texId));
        }
        if (videoTexture != null) {
            // The texture manager entry is released on the render thread through the saved
            // location.
            ResourceLocation loc = texLocation;
            videoTexture = null;
            RenderSystem.recordRenderCall(() -> Minecraft.getInstance().getTextureManager().release(loc));
        }
        frameBuffer = null;
    }

    // ─── INTERNAL ────────────────────────────────────────────────────────────

    private static final class VideoFrame {
        /**
         * One decoded frame: its display time in ms and 854 * 480 top-down RGBA pixels, 4 bytes
         * each.
         */
        final long   ptsMs;
        final byte[] rgba;
        VideoFrame(long ptsMs, byte[] rgba) { this.ptsMs = ptsMs; this.rgba = rgba; }
    }
}
