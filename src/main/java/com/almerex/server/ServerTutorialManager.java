/*
 * Keeps the server's tutorial list and the folder of tutorial videos, both in an almerex folder
 * under the loader's config directory. init must run first: it sets the two paths, creates the
 * videos folder and loads the JSON list, writing a four-entry default list when no file exists
 * yet. All state is static, so every caller shares one list, which reload replaces by reading the
 * file again. The video helpers map a requested name to a path inside the videos folder and report
 * whether that file exists and how large it is.
 */
package com.almerex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.almerex.AlmeRex;
import com.almerex.config.TutorialEntry;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Управляет загрузкой конфига туториалов и папкой с видеофайлами.
 *
 * Конфиг: config/almerex/tutorials.json
 * Видео:  config/almerex/videos/<имя_файла>
 */
public class ServerTutorialManager {

    /**
     * Pretty printing writes the JSON indented, one field per line, so the saved file can be
     * edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced as a whole on each load, never changed in place; it stays empty until init runs.
     */
    private static List<TutorialEntry> entries = new ArrayList<>();

    /**
     * Both paths stay null until init sets them, so every other method here depends on init having
     * run first.
     */
    private static Path videosDir;
    private static Path configFile;

    /** Вызывается при старте сервера. */
    public static void init(MinecraftServer server) {
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("almerex");
        videosDir  = configDir.resolve("videos");
        configFile = configDir.resolve("tutorials.json");

        try {
            // Creating videos also creates its parent folder, almerex. saveConfig relies on
            // that folder existing. A failure is only logged, and loading still runs.
            Files.createDirectories(videosDir);
        } catch (IOException e) {
            AlmeRex.LOGGER.error("[AlmeRex] Не удалось создать папку videos", e);
        }

        loadConfig();
    }

    // ── Загрузка ──────────────────────────────────────────────────────────────

    private static void loadConfig() {
        // On first start the defaults are both used and written out, giving a file to edit; if
        // writing fails, the defaults still stay in memory.
        if (!Files.exists(configFile)) {
            entries = createDefaults();
            saveConfig();
            AlmeRex.LOGGER.info("[AlmeRex] Создан конфиг по умолчанию: {}", configFile);
            return;
        }
        try (Reader reader = Files.newBufferedReader(configFile)) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // TutorialEntry objects instead of plain maps.
            Type listType = new TypeToken<List<TutorialEntry>>() {}.getType();
            List<TutorialEntry> loaded = GSON.fromJson(reader, listType);
            // An empty JSON array yields an empty list and is kept as is; only a null result, as
            // for a file holding just the literal null, falls back to the defaults.
            entries = loaded != null ? loaded : createDefaults();
        } catch (Exception e) {
            AlmeRex.LOGGER.error("[AlmeRex] Ошибка чтения конфига", e);
            entries = createDefaults();
        }
    }

    /**
     * Writes the whole current list over the file, since newBufferedWriter truncates an existing
     * one; the parent folder must already exist, which init's createDirectories provides.
     */
    public static void saveConfig() {
        try (Writer writer = Files.newBufferedWriter(configFile)) {
            GSON.toJson(entries, writer);
        } catch (Exception e) {
            AlmeRex.LOGGER.error("[AlmeRex] Ошибка сохранения конфига", e);
        }
    }

    /**
     * Lets hand edits take effect without a restart; the list is replaced, not merged, and a file
     * deleted in the meantime is recreated with the defaults.
     */
    public static void reload() {
        loadConfig();
    }

    // ── Публичное API ─────────────────────────────────────────────────────────

    public static List<TutorialEntry> getEntries() {
        // The view wraps whichever list is current at the time of the call, so after reload
        // assigns a new list, a view taken earlier keeps showing the old entries; writing through
        // it throws UnsupportedOperationException.
        return Collections.unmodifiableList(entries);
    }

    public static Path getVideosDir() {
        return videosDir;
    }

    /** Полный путь к файлу видео по имени (файл может не существовать). */
    public static Path getVideoPath(String filename) {
        // Защита от path traversal
        String safe = filename.replaceAll("[/\\\\:*?\"<>|]", "_");
        // Each slash, backslash, colon, star, question mark, quote, angle bracket or pipe becomes
        // an underscore, so "../../x.mp4" becomes ".._.._x.mp4", a single name resolved inside the
        // videos folder; a null name throws NullPointerException at replaceAll.
        return videosDir.resolve(safe);
    }

    public static boolean videoExists(String filename) {
        // Without this guard a null name would throw in getVideoPath, and an empty name would
        // resolve to the videos folder itself and report true.
        if (filename == null || filename.isBlank()) return false;
        return Files.exists(getVideoPath(filename));
    }

    /** Размер файла в байтах или -1 если файл не найден. */
    public static long getVideoSize(String filename) {
        // Unlike videoExists there is no null or blank check here, so a null name throws rather
        // than returning -1.
        Path path = getVideoPath(filename);
        try {
            return Files.size(path);
        } catch (IOException e) {
            // Any IOException maps to -1, not only a missing file (NoSuchFileException) but also
            // an unreadable one.
            return -1;
        }
    }

    // ── Дефолтный конфиг ──────────────────────────────────────────────────────

    private static List<TutorialEntry> createDefaults() {
        // A new mutable list is built on each call, so loaded entries can later be saved without
        // sharing state with another copy.
        List<TutorialEntry> list = new ArrayList<>();

        // Arguments are positional; the long text blocks end with a backslash, which joins the
        // closing delimiter to the last line so the text carries no trailing newline.
        list.add(new TutorialEntry(
            "getting_started",
            "Начало игры",
            "Первая ночь в Minecraft. Сбор ресурсов, постройка укрытия и выживание.",
            "getting_started.mp4",
            "Основы",
            "",
            0,
            """
            == Первые шаги в Minecraft ==

            Когда вы впервые появляетесь в мире, у вас есть около 10 минут до наступления ночи.

            ШАГ 1: СБОР ДЕРЕВА
            Подойдите к дереву и удерживайте ЛКМ для рубки. Вам нужно минимум 10-15 блоков дерева.

            ШАГ 2: ВЕРСТАК
            Откройте инвентарь (E). Поместите 4 доски в сетку 2x2 → получите верстак.
            Поставьте верстак на землю (ПКМ) и откройте его (ПКМ).

            ШАГ 3: БАЗОВЫЕ ИНСТРУМЕНТЫ
            • Деревянная кирка: 3 доски сверху + 2 палки снизу по центру
            • Деревянный топор: 3 доски в L-форме + 2 палки
            • Деревянный меч: 2 доски вертикально + 1 палка снизу

            ШАГ 4: УКРЫТИЕ НА НОЧЬ
            Найдите холм или гору. Выкопайте нишу 3x3x2 кирками.
            Заблокируйте вход досками или землёй. Переживите первую ночь!

            ШАГ 5: ДОБЫЧА КАМНЯ
            Углубитесь в вашу нишу — под землёй начинается камень.
            Добудьте 20+ булыжников для каменных инструментов.

            СОВЕТ: Если ночь застала вас снаружи — не паникуйте. Залезьте на высокое место или разожгите огонь (кремень + огниво).\
            """
        ));

        // Same layout as the first entry, with the number 1 in the slot where the first entry has
        // 0.
        list.add(new TutorialEntry(
            "crafting_basics",
            "Крафт предметов",
            "Как пользоваться верстаком и создавать инструменты, оружие и броню.",
            "crafting_basics.mp4",
            "Основы",
            "",
            1,
            """
            == Система крафта ==

            Верстак открывает сетку крафта 3x3. Большинство рецептов формозависимы — расположение важно!

            ИНСТРУМЕНТЫ (по материалам: дерево < камень < железо < золото < алмаз < незерит):

            Кирка (3 блока сверху + 2 палки посередине):
            • Деревянная — добывает камень и уголь
            • Каменная — добывает железо
            • Железная — добывает золото, редстоун, алмазы
            • Алмазная — добывает обсидиан и незерит

            БРОНЯ (шлем, нагрудник, поножи, ботинки):
            • Шлем: 5 блоков — верхние 3 + бока без центра
            • Нагрудник: 8 блоков — всё кроме центра верхней строки
            • Поножи: 7 блоков — как нагрудник без нижней строки центра
            • Ботинки: 4 блока — нижние углы

            ЕДА И ВЫЖИВАНИЕ:
            • Хлеб: 3 пшеницы в ряд
            • Жареная курица: приготовьте сырую курицу в печи
            • Золотое яблоко: яблоко в центре + 8 золотых слитков вокруг

            СОВЕТ: Используйте книгу рецептов (иконка книги в верстаке) — она покажет все доступные рецепты!\
            """
        ));

        // Nothing here checks that the named video file exists in the videos folder; videoExists
        // reports that separately.
        list.add(new TutorialEntry(
            "mining_guide",
            "Гайд по добыче",
            "Лучшие стратегии добычи руды, расположение ресурсов и безопасная работа в шахтах.",
            "mining_guide.mp4",
            "Продвинутое",
            "",
            2,
            """
            == Гайд по добыче руды ==

            ГЛУБИНЫ ЗАЛЕГАНИЯ (Y-координата):
            • Уголь: 0 до 320 (много везде)
            • Железо: -64 до 320, пик на Y=16
            • Медь: -16 до 112, пик на Y=48
            • Золото: -64 до 32, пик на Y=-16; также в бесплодных землях до Y=32
            • Редстоун: -64 до 16, пик на Y=-60
            • Лазурит: -64 до 64, пик на Y=0
            • Алмазы: -64 до 16, пик на Y=-59
            • Изумруд: только в горах, 256 до -16
            • Незерит (древние обломки): Незер, Y=8 до 22

            ТЕХНИКА ВЕТВИСТОЙ ШАХТЫ (лучший способ):
            1. Спуститесь на Y=-59 (для алмазов)
            2. Прокопайте главный коридор длиной 50+ блоков
            3. Делайте ответвления каждые 2 блока (шахматный порядок)
            4. Длина ответвлений: 20-30 блоков

            БЕЗОПАСНОСТЬ:
            • Всегда берите блоки для строительства на случай лавы
            • Ставьте факелы справа — так легко найти дорогу назад (факелы слева = путь домой)
            • Лаву можно потушить водой (сделает обсидиан) или обойти
            • Не копайте прямо вниз! Можно упасть в лаву

            ЗАЧАРОВАНИЕ ДЛЯ ДОБЫЧИ:
            • Удача III — кратно увеличивает дроп (особенно алмазы)
            • Шёлковое касание — блок выпадает целым
            • Эффективность V — максимальная скорость добычи\
            """
        ));

        // The fourth and last default, carrying the number 3, so the four defaults hold the
        // numbers 0 to 3 in list order.
        list.add(new TutorialEntry(
            "redstone_intro",
            "Введение в Редстоун",
            "Основы работы с редстоуном, схемы и простые механизмы.",
            "redstone_intro.mp4",
            "Редстоун",
            "",
            3,
            """
            == Основы Редстоуна ==

            Редстоун — это система электричества в Minecraft. Позволяет создавать механизмы, ловушки и автоматизацию.

            БАЗОВЫЕ КОМПОНЕНТЫ:

            Редстоун-пыль (провод):
            • Передаёт сигнал до 15 блоков
            • Сила сигнала уменьшается на 1 с каждым блоком
            • Соединяется автоматически при размещении рядом

            Рычаг (источник сигнала):
            • Постоянный сигнал пока включён
            • Прикрепляется к стенам, полу, потолку

            Кнопка (источник сигнала):
            • Кратковременный импульс
            • Каменная — 1 секунда; Деревянная — 1.5 секунды

            Редстоун-факел:
            • Постоянный источник при отсутствии входного сигнала
            • Инвертор: при подаче сигнала — ГАСИТ, без сигнала — ГОРИТ

            Редстоун-повторитель:
            • Усиливает сигнал обратно до 15
            • Задержка 1-4 тика (настраивается ПКМ)
            • Блокировка сигнала сбоку

            ПЕРВЫЕ СХЕМЫ:

            Дверь с рычагом: Рычаг → (провод) → Дверь железная

            Инвертор (NOT): Подача на блок под факелом → факел гаснет

            T-триггер (запоминает состояние):
            Кнопка → Повторитель → Факел → Повторитель → обратно к входу

            СОВЕТ: Режим CreativeMode идеален для изучения схем без траты ресурсов!\
            """
        ));

        // The caller decides whether to save this list; loadConfig saves it only when no file
        // existed.
        return list;
    }
}
