/*
 * Caches the server's tutorial list on the client and runs waiting callbacks once it arrives.
 * setEntries stores a copy sorted by order, sets loaded, then runs and drops the queued callbacks.
 * onLoaded runs a callback at once if loaded, otherwise queues it. clear empties the list but
 * keeps queued callbacks for the next setEntries.
 */
package com.almerex.client;

import com.almerex.config.TutorialEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Клиентский кэш уроков. Хранит список, полученный с сервера.
 */
@OnlyIn(Dist.CLIENT)
public class ClientTutorialCache {

    private static volatile List<TutorialEntry> entries = new ArrayList<>();
    private static volatile boolean loaded = false;
    // Колбэки, ждущие загрузки списка
    private static final List<Runnable> onLoadCallbacks = new ArrayList<>();

    public static void setEntries(List<TutorialEntry> list) {
        // A null list still counts as loaded, as an empty list.
        entries = list != null ? new ArrayList<>(list) : new ArrayList<>();
        entries.sort(Comparator.comparingInt(e -> e.order));
        loaded = true;
        // Вызываем все ожидающие колбэки
        List<Runnable> cbs;
        // Callbacks are copied under the lock and run after releasing it.
        synchronized (onLoadCallbacks) {
            cbs = new ArrayList<>(onLoadCallbacks);
            onLoadCallbacks.clear();
        }
        cbs.forEach(Runnable::run);
    }

    public static List<TutorialEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public static boolean isLoaded() { return loaded; }

    public static void clear() {
        // Pending callbacks survive clear and fire on the next setEntries.
        entries = new ArrayList<>();
        loaded = false;
    }

    /** Добавить колбэк на момент когда список будет загружен */
    public static void onLoaded(Runnable cb) {
        if (loaded) cb.run();
        else synchronized (onLoadCallbacks) { onLoadCallbacks.add(cb); }
    }
}
