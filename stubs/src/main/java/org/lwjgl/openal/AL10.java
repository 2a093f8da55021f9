// Stand-in for the sound device behind LWJGL's AL10 (no sound device here): sources and buffers;
// a playing source plays its queued buffers at once, so all of them count as processed on the next
// query, and the PCM bytes it was given are counted.
package org.lwjgl.openal;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AL10 {
    public static final int AL_FALSE = 0;
    public static final int AL_LOOPING = 0x1007;
    public static final int AL_GAIN = 0x100A;
    public static final int AL_SOURCE_STATE = 0x1010;
    public static final int AL_INITIAL = 0x1011;
    public static final int AL_PLAYING = 0x1012;
    public static final int AL_PAUSED = 0x1013;
    public static final int AL_STOPPED = 0x1014;
    public static final int AL_BUFFERS_QUEUED = 0x1015;
    public static final int AL_BUFFERS_PROCESSED = 0x1016;
    public static final int AL_FORMAT_STEREO16 = 0x1103;

    /** PCM bytes handed to buffers so far. */
    public static final AtomicLong PCM_BYTES = new AtomicLong();

    private static final class Source {
        int state = AL_INITIAL;
        final Deque<Integer> queue = new ArrayDeque<>();
    }

    private static final Map<Integer, Source> SOURCES = new ConcurrentHashMap<>();
    private static int nextId = 1;

    public static synchronized void alGenBuffers(int[] ids) {
        for (int i = 0; i < ids.length; i++) ids[i] = nextId++;
    }

    public static synchronized int alGenSources() {
        int id = nextId++;
        SOURCES.put(id, new Source());
        return id;
    }

    public static void alSourcef(int source, int param, float value) {
        // Gain has no effect on a device that plays nothing aloud.
    }

    public static void alSourcei(int source, int param, int value) {
        // Looping never comes into play: queued buffers are played once, at once.
    }

    /**
     * An unknown parameter throws here; OpenAL sets AL_INVALID_ENUM instead.
     */
    public static int alGetSourcei(int source, int param) {
        Source s = SOURCES.get(source);
        return switch (param) {
            case AL_SOURCE_STATE -> s.state;
            case AL_BUFFERS_QUEUED -> s.queue.size();
            case AL_BUFFERS_PROCESSED -> s.state == AL_PLAYING ? s.queue.size() : 0;
            default -> throw new IllegalArgumentException("AL parameter " + param);
        };
    }

    public static void alBufferData(int buffer, int format, ByteBuffer data, int frequency) {
        PCM_BYTES.addAndGet(data.remaining());
    }

    public static void alSourceQueueBuffers(int source, int buffer) {
        SOURCES.get(source).queue.add(buffer);
    }

    /**
     * Unqueues any buffer, giving 0 when none; OpenAL unqueues only processed ones, else flags an
     * error.
     */
    public static int alSourceUnqueueBuffers(int source) {
        Integer buffer = SOURCES.get(source).queue.poll();
        return buffer != null ? buffer : 0;
    }

    public static void alSourcePlay(int source) {
        SOURCES.get(source).state = AL_PLAYING;
    }

    public static void alSourcePause(int source) {
        SOURCES.get(source).state = AL_PAUSED;
    }

    public static void alSourceStop(int source) {
        SOURCES.get(source).state = AL_STOPPED;
    }

    public static void alDeleteSources(int source) {
        SOURCES.remove(source);
    }

    public static void alDeleteBuffers(int[] buffers) {
        // Buffers hold no data here, so there is nothing to free.
    }
}
