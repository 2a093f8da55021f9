/*
 * Runs a full-screen viewer for one tutorial entry, with a video tab and a text tab, over an
 * animated star background, and returns to the calling screen when closed. Each frame, render()
 * advances the animations, starts the video load once the native decoder libraries report ready,
 * and then draws the top bar, the tab bar and the active tab. The video is opened on a daemon
 * thread, and the result is handed back through minecraft.execute, so decoder, loaded, hasError
 * and durMs are only assigned on the client thread. Mouse and key handlers change activeTab,
 * scroll targets and playback state, which the next frame reads. Every exit path goes through
 * close(), which stops and disposes the decoder before switching to the parent screen.
 */
package com.almerex.client.gui;

import com.almerex.AlmeRex;
import com.almerex.client.video.VideoDecoder;
import com.almerex.config.TutorialEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Универсальный экран просмотра пары "Видео + Текст".
 *
 * Структура:
 *   ┌───────────────────────────────────────────────────────┐
 *   │  ◀ Библиотека   ── Заголовок ──   Категория   [✕]   │
 *   ├───────────────────────────────────────────────────────┤
 *   │  [▶ Видео]  [📄 Текст]   ← вкладки                   │
 *   ├──────────────────────────┬────────────────────────────┤
 *   │  Tab 0 — ВИДЕО           │  Tab 1 — ТЕКСТ            │
 *   │  (большой плеер)         │  (текстовый конспект)     │
 *   ├──────────────────────────┴────────────────────────────┤
 *   │  ● ━━━━━━ [progress] ━━━━━━  0:42 / 3:00  ◀◀ ▶❚ ▶▶ │
 *   └───────────────────────────────────────────────────────┘
 *
 * textContent из TutorialEntry отображается во вкладке "Текст".
 * Если контент не найден — показывается заглушка.
 */
public class VideoPlayerScreen extends Screen {

    // ================================================================
    //  ЦВЕТОВАЯ ПАЛИТРА
    // ================================================================
    private static final int BG         = 0xFF04040E;
    /**
     * Colours are packed ARGB ints with alpha in the top byte, the form GuiGraphics.fill and
     * drawString take.
     */
    private static final int BG_PANEL   = 0xFF0A0A1C;
    private static final int GOLD       = 0xFFE8C547;
    private static final int GOLD_DIM   = 0xFF6B5A1E;
    private static final int CYAN       = 0xFF47D4E8;
    private static final int PURPLE     = 0xFF9B7FE8;
    private static final int GREEN      = 0xFF47C870;
    private static final int RED        = 0xFFE84747;
    private static final int TEXT_PRI   = 0xFFEEEEF5;
    private static final int TEXT_SEC   = 0xFFAAAAAF;
    private static final int TEXT_MUT   = 0xFF555568;
    private static final int BORDER     = 0xFF1A1A32;
    private static final int BORDER_LT  = 0xFF2A2A4A;
    private static final int PROGRESS_BG = 0xFF0C0C20;

    // ================================================================
    //  РАЗМЕРЫ
    // ================================================================
    private static final int TOP_H       = 42;
    /**
     * Content starts at TOP_H + TAB_H = 76 px, and the bottom CTRL_H strip is reserved for
     * controls, so the video gets height - 76 - 76 px.
     */
    private static final int TAB_H       = 34;
    private static final int CTRL_H      = 76;
    private static final int PROG_H      = 5;

    // ================================================================
    //  ДАННЫЕ
    // ================================================================
    private final TutorialEntry entry;
    /**
     * A null path means the entry has no video; the constructor then opens on the text tab and
     * marks the video tab as failed.
     */
    private final Path videoPath;
    private final Screen parent;

    // Вкладки
    private int activeTab = 0;        // 0 = Видео, 1 = Текст
    /**
     * activeTab holds one of these two ids, and mouseClicked also writes the loop index 0 or 1
     * into it directly, so the ids must stay equal to the tab positions.
     */
    private static final int TAB_VIDEO = 0;
    private static final int TAB_TEXT  = 1;

    // Видео
    private VideoDecoder decoder;
    /**
     * These flags are volatile because startVideoLoad checks them on the client thread while a
     * loader thread is running; once hasError is true the auto-load condition in render() never
     * fires again.
     */
    private volatile boolean videoLoading = false;
    private volatile boolean loaded       = false;
    private volatile boolean hasError     = false;
    private volatile String  errorMsg     = "";
    /**
     * durMs comes from the decoder after loading, and posMs is refreshed from the decoder each
     * drawn frame; both stay 0 until a video is loaded, so the progress bar shows empty and the
     * times show 0:00.
     */
    private long durMs  = 0;
    private long posMs  = 0;
    /**
     * Starts true so a freshly loaded video plays at once; toggle() before loading returns early
     * and leaves it true.
     */
    private boolean playing = true;

    // Управление
    private boolean dragProg  = false;
    /**
     * Hover flags are recomputed by updateControls each frame and read by renderControls when it
     * draws the buttons.
     */
    private boolean hoverPlay, hoverBack, hoverFwd, hoverVol, hoverProg;
    private float volume      = 1.0f;
    private boolean muted     = false;
    /**
     * Time of the last mouse or key activity; the controls fade out HIDE_DELAY ms after it while
     * the video is playing.
     */
    private long lastMouseMove = System.currentTimeMillis();
    private static final long HIDE_DELAY = 3500L;
    /**
     * Opacity of the control strip, eased towards 0 or 1 by updateControls; renderControls skips
     * drawing below 0.02.
     */
    private float ctrlAlpha   = 1.0f;

    // Текст
    private float textScrollOffset = 0f;
    /**
     * The wheel and arrow keys move only the target, and each text frame eases the offset 15% of
     * the remaining gap towards it; both are clamped to the scroll range inside renderTextTab, not
     * where they are changed.
     */
    private float textScrollTarget = 0f;
    private static final float TEXT_SCROLL_SPEED = 18f;

    // Анимации
    private long animStart = System.currentTimeMillis();
    /**
     * Spinner rotation in degrees, advanced by 3.5 every rendered frame, so its speed follows the
     * frame rate.
     */
    private float loadAngle = 0f;

    // Фон
    private static final int STARS = 50;
    /**
     * Per-star x, y in 0..1 screen fractions, base brightness and upward speed per frame, all
     * sized STARS.
     */
    private float[] sX, sY, sB, sSpd;

    // ================================================================
    //  КОНСТРУКТОР
    // ================================================================
    public VideoPlayerScreen(TutorialEntry entry, Path videoPath, Screen parent) {
        // The screen title is built from entry.title, and the same field is drawn again in the top
        // bar and the text panel.
        super(Component.literal(entry.title));
        // entry содержит title, category, textContent (из TutorialEntry)
        this.entry     = entry;
        this.videoPath = videoPath;
        this.parent    = parent;
        // Stars are created here rather than in init(), because they are stored as screen
        // fractions and need no width or height.
        initStars();
        // Если видео нет — открываем на вкладке "Текст", а вкладка "Видео" сообщает, что его нет
        if (videoPath == null) { activeTab = TAB_TEXT; hasError = true; errorMsg = "Для этого урока нет видео"; }
    }

    private void initStars() {
        // A fixed seed gives the same starting layout every time the screen opens; stars that wrap
        // later get new x values from Math.random.
        Random r = new Random(8888);
        sX   = new float[STARS];
        sY   = new float[STARS];
        sB   = new float[STARS];
        sSpd = new float[STARS];
        for (int i = 0; i < STARS; i++) {
            sX[i] = r.nextFloat();
            sY[i] = r.nextFloat();
            // Brightness falls in 0.15..0.65 and speed in 0.00007..0.0002 of the screen height per
            // frame.
            sB[i] = 0.15f + r.nextFloat() * 0.50f;
            sSpd[i] = 0.00007f + r.nextFloat() * 0.00013f;
        }
    }

    // ================================================================
    //  ИНИЦИАЛИЗАЦИЯ
    // ================================================================
    @Override
    protected void init() {
        // init() runs again on every resize, so the native preparation call can repeat; the
        // decoder itself is only created by startVideoLoad.
        super.init();
        // Запускаем загрузку нативов, если есть видео
        if (videoPath != null) VideoDecoder.ensureNativesAsync();
    }

    // ================================================================
    //  РЕНДЕР
    // ================================================================
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Seconds since the screen was created, which drives the star twinkle.
        float elapsed = (System.currentTimeMillis() - animStart) / 1000f;
        loadAngle += 3.5f;

        // Звёзды
        for (int i = 0; i < STARS; i++) {
            // Stars drift upward, and one that passes the top reappears at the bottom with a new
            // random column.
            sY[i] -= sSpd[i];
            if (sY[i] < 0) { sY[i] = 1f; sX[i] = (float) Math.random(); }
        }

        // Автозапуск видео когда нативы готовы
        if (activeTab == TAB_VIDEO && VideoDecoder.nativesReady
                && !loaded && !videoLoading && !hasError && videoPath != null) {
            // Loading starts only from here, once per screen, and only while the video tab is
            // showing, so a lesson opened on the text tab does not open its file until the user
            // switches tabs.
            startVideoLoad();
        }

        // Фон
        g.fill(0, 0, width, height, BG);
        renderStars(g, elapsed);

        // Верхняя панель (кнопка назад + заголовок + категория)
        renderTopBar(g, mx, my);

        // Вкладки (Видео / Текст)
        renderTabBar(g, mx, my);

        // Область контента
        int contentTop = TOP_H + TAB_H;
        // Exactly one tab body is drawn per frame; the video tab also draws the control strip.
        if (activeTab == TAB_VIDEO) renderVideoTab(g, mx, my, elapsed, contentTop);
        else                        renderTextTab(g, mx, my, contentTop);
    }

    // ── Звёзды ────────────────────────────────────────────────────────
    private void renderStars(GuiGraphics g, float e) {
        for (int i = 0; i < STARS; i++) {
            // The sine swings brightness between 70% and 100% of the base, with each star out of
            // phase by 0.6 rad; a base of 0.5 gives alpha between 42 and 60.
            float b = (float)(sB[i] * (0.7 + 0.3 * Math.sin(e * 1.4 + i * 0.6)));
            int a = (int)(b * 120);
            g.fill((int)(sX[i]*width), (int)(sY[i]*height),
                    (int)(sX[i]*width)+1, (int)(sY[i]*height)+1, (a << 24) | 0x8899FF);
        }
    }

    // ── Верхняя панель ────────────────────────────────────────────────
    private void renderTopBar(GuiGraphics g, int mx, int my) {
        // The top bar is repainted over the stars, and a gold accent line covers the left quarter
        // of its lower border.
        g.fill(0, 0, width, TOP_H, 0xFF06061A);
        g.fill(0, TOP_H - 1, width, TOP_H, BORDER_LT);
        g.fill(0, TOP_H - 2, width/4, TOP_H - 1, GOLD);

        // Кнопка назад
        boolean bkHov = mx >= 8 && mx <= 104 && my >= 8 && my <= 32;
        g.fill(8, 8, 104, 32, bkHov ? 0x22FFFFFF : 0x0FFFFFFF);
        renderOutline(g, 8, 8, 104, 32, bkHov ? BORDER_LT : 0x22FFFFFF);
        g.drawString(font, "§7◀ Библиотека", 14, 18, bkHov ? TEXT_PRI : TEXT_SEC, false);

        // Заголовок по центру
        String t = "§l" + entry.title;
        // The title is centred by its measured width, including the bold code prefix, and that
        // width also places the category badge.
        g.drawString(font, t, width/2 - font.width(t)/2, 16, TEXT_PRI, false);

        // Категория
        if (entry.category != null && !entry.category.isBlank()) {
            int cw = font.width(entry.category) + 12;
            int cx2 = width/2 + font.width(t)/2 + 8;
            // The category badge is drawn only when it ends left of width - 46, which keeps it
            // clear of the close button; otherwise it is left out.
            if (cx2 + cw < width - 46) {
                g.fill(cx2, 12, cx2+cw, 30, 0xFF12112A);
                renderOutline(g, cx2, 12, cx2+cw, 30, 0xFF5544AA);
                g.drawString(font, "§5" + entry.category, cx2+6, 17, 0xFFAA88FF, false);
            }
        }

        // Кнопка закрыть ✕
        boolean cHov = mx >= width-36 && mx <= width-8 && my >= 7 && my <= 33;
        g.fill(width-36, 7, width-8, 33, cHov ? 0x44FF2222 : 0x11FF2222);
        renderOutline(g, width-36, 7, width-8, 33, cHov ? 0xFFAA2222 : 0x33882222);
        g.drawString(font, "§c✕", width-26, 16, cHov ? 0xFFFF4444 : 0xFF772222, false);
    }

    // ── Вкладки ───────────────────────────────────────────────────────
    private void renderTabBar(GuiGraphics g, int mx, int my) {
        int ty = TOP_H;
        g.fill(0, ty, width, ty + TAB_H, 0xFF080818);
        g.fill(0, ty + TAB_H - 1, width, ty + TAB_H, BORDER_LT);

        // Tabs are 140 px wide with a 4 px gap, so tab 0 spans x 8..148 and tab 1 spans 152..292.
        renderTab(g, mx, my, 0, ty, "▶  Видео", TAB_VIDEO);
        renderTab(g, mx, my, 1, ty, "📄  Текст",  TAB_TEXT);

        // Статус загрузки нативов (подсказка в углу)
        if (activeTab == TAB_VIDEO && !VideoDecoder.nativesReady) {
            // While the natives are not ready, the decoder's current status text is shown
            // right-aligned in the tab bar.
            String st = "§8Подготовка: §7" + VideoDecoder.loadStatus;
            g.drawString(font, st, width - font.width(st) - 14, ty + TAB_H/2 - 4, TEXT_MUT, false);
        }
    }

    private void renderTab(GuiGraphics g, int mx, int my, int idx, int ty, String label, int tabId) {
        int tw = 140;
        int tx = 8 + idx * (tw + 4);
        boolean sel = activeTab == tabId;
        // Hover is only tracked for the unselected tab, so the selected one keeps its gold frame.
        boolean hov = !sel && mx >= tx && mx <= tx+tw && my >= ty && my <= ty+TAB_H;

        if (sel) {
            g.fill(tx, ty, tx+tw, ty+TAB_H-1, 0xFF121230);
            g.fill(tx, ty, tx+tw, ty+2, GOLD);
            g.fill(tx, ty, tx+1, ty+TAB_H, GOLD);
            g.fill(tx+tw-1, ty, tx+tw, ty+TAB_H, GOLD);
        } else if (hov) {
            g.fill(tx, ty, tx+tw, ty+TAB_H, 0xFF0E0E25);
        }

        String d = (sel ? "§l" : "§7") + label;
        g.drawString(font, d, tx+tw/2 - font.width(d)/2, ty+TAB_H/2-4,
                sel ? GOLD : hov ? TEXT_PRI : TEXT_SEC, false);
    }

    // ================================================================
    //  ВКЛАДКА ВИДЕО
    // ================================================================
    private void renderVideoTab(GuiGraphics g, int mx, int my, float elapsed, int contentTop) {
        // The video area fills the width and everything between the tab bar and the control strip.
        int videoH = height - contentTop - CTRL_H;

        // Нативы грузятся — показываем прогресс
        if (!VideoDecoder.nativesReady && videoPath != null) {
            // Until the natives are ready, the download card replaces the player; updateControls
            // is skipped, so ctrlAlpha and the hover flags keep their last values.
            renderDownloadProgress(g, contentTop, videoH);
            renderControls(g, mx, my, elapsed, contentTop);
            return;
        }

        // Обновляем логику управления
        updateControls(mx, my, contentTop);

        // Рисуем кадр
        if (loaded && decoder != null) {
            // posMs is copied before drawing so the progress bar and the ±10 s seek use this
            // frame's position.
            posMs = decoder.getCurrentPositionMs();
            try {
                decoder.renderFrame(g, 0, contentTop, width, videoH);
            } catch (Exception ignored) {
                // If drawing the frame throws, the video area is blanked instead of leaving the
                // previous frame's pixels.
                g.fill(0, contentTop, width, contentTop + videoH, BG);
            }
        }
        // Without a loaded video, or after an error, the video area is cleared to the background
        // so the stars do not show behind the message.
        if (!loaded || hasError) g.fill(0, contentTop, width, height-CTRL_H, BG);

        // Ошибка
        if (hasError) {
            renderVideoError(g, contentTop, videoH);
        }
        // Загрузка
        else if (videoLoading || (!loaded && !hasError)) {
            // The spinner appears whenever no video is loaded and there is no error, including the
            // frame before the loader thread sets videoLoading.
            renderVideoLoading(g, elapsed, contentTop, videoH);
        }

        // Контролы
        renderControls(g, mx, my, elapsed, contentTop);
    }

    // ── Прогресс загрузки нативов (стилизованный) ─────────────────────
    private void renderDownloadProgress(GuiGraphics g, int contentTop, int videoH) {
        int cx = width / 2;
        int cy = contentTop + videoH / 2;

        // Карточка-панель
        int panW = Math.min(500, width - 80);
        int panH = 160;
        int px = cx - panW/2;
        int py = cy - panH/2;

        g.fill(px, py, px+panW, py+panH, BG_PANEL);
        renderOutline(g, px, py, px+panW, py+panH, BORDER_LT);
        g.fill(px, py, px+panW, py+2, GOLD);

        // Вращающийся спиннер
        for (int i = 0; i < 10; i++) {
            // Ten segments 36° apart, with alpha falling from 255 to 39, form a rotating fading
            // ring 14..20 px from the centre.
            double a = Math.toRadians(loadAngle + i * 36);
            int r1 = 14, r2 = 20;
            int x1 = cx + (int)(Math.cos(a)*r1), y1 = py+36 + (int)(Math.sin(a)*r1);
            int x2 = cx + (int)(Math.cos(a)*r2), y2 = py+36 + (int)(Math.sin(a)*r2);
            int alpha = 255 - i*24;
            g.fill(Math.min(x1,x2), Math.min(y1,y2), Math.max(x1,x2)+2, Math.max(y1,y2)+2,
                    (Math.max(0,alpha)<<24) | 0xE8C547);
        }

        // Заголовок
        String title = "§7Загрузка FFmpeg...";
        g.drawString(font, title, cx - font.width(title)/2, py+60, TEXT_PRI, false);

        // Прогресс-бар
        int bw = panW - 40, bh = 8;
        int bx = px+20, by = py+80;
        g.fill(bx, by, bx+bw, by+bh, PROGRESS_BG);
        renderOutline(g, bx, by, bx+bw, by+bh, BORDER_LT);
        // loadProgress is treated as a fraction of 1: with bw = 460, a value of 0.5 fills 230 px
        // of the bar.
        int fill = (int)(bw * VideoDecoder.loadProgress);
        if (fill > 0) g.fill(bx+1, by+1, bx+fill, by+bh-1, CYAN);

        // Статус + подсказка
        String status = VideoDecoder.loadStatus;
        // Statuses over 70 characters are cut to 67 plus "...", so at most 70 characters are
        // shown.
        if (status.length() > 70) status = status.substring(0,67)+"...";
        g.drawString(font, "§8" + status, cx - font.width("§8"+status)/2, by+bh+6, TEXT_MUT, false);
        String hint = "§8Загружается один раз (~60-100 МБ) и кешируется";
        g.drawString(font, hint, cx - font.width(hint)/2, py+panH-16, TEXT_MUT, false);

        // Если есть текстовый контент — подсказка переключить вкладку
        if (hasTextContent()) {
            // This tip is drawn 8 px below the card, outside its frame.
            String tip = "§8Пока грузится — вкладка §7Текст§8 уже доступна";
            g.drawString(font, tip, cx - font.width(tip)/2, py+panH+8, TEXT_MUT, false);
        }
    }

    private void renderVideoLoading(GuiGraphics g, float e, int contentTop, int videoH) {
        int cx = width/2, cy = contentTop + videoH/2;
        for (int i = 0; i < 10; i++) {
            double a = Math.toRadians(loadAngle + i*36);
            int r1=20, r2=28;
            int x1=cx+(int)(Math.cos(a)*r1), y1=cy+(int)(Math.sin(a)*r1);
            int x2=cx+(int)(Math.cos(a)*r2), y2=cy+(int)(Math.sin(a)*r2);
            int alpha=255-i*24;
            g.fill(Math.min(x1,x2),Math.min(y1,y2),Math.max(x1,x2)+2,Math.max(y1,y2)+2,
                    (Math.max(0,alpha)<<24)|0xE8C547);
        }
        String s1 = "§7Открытие видео...";
        String s2 = "§8" + (videoPath != null ? videoPath.getFileName() : "");
        g.drawString(font, s1, cx-font.width(s1)/2, cy+36, TEXT_SEC, false);
        g.drawString(font, s2, cx-font.width(s2)/2, cy+50, TEXT_MUT, false);
    }

    private void renderVideoError(GuiGraphics g, int contentTop, int videoH) {
        int cx = width/2, cy = contentTop+videoH/2;
        // The box is 30 px taller when the entry has text, to fit the green hint that points to
        // the Text tab.
        int bw = 400, bh = hasTextContent() ? 150 : 120;
        int bx = cx-bw/2, by = cy-bh/2;
        g.fill(bx, by, bx+bw, by+bh, 0xFF110608);
        renderOutline(g, bx, by, bx+bw, by+bh, 0xFF882222);
        g.fill(bx, by, bx+bw, by+2, 0xFFAA3333);

        String icon = "§c⚠";
        g.drawString(font, icon, cx-font.width(icon)/2, by+12, 0xFFFF4444, false);

        String l1 = "§cНе удалось воспроизвести видео";
        // Error messages over 68 characters are shortened to 65 plus "...".
        String l2 = "§8" + (errorMsg.length()>68 ? errorMsg.substring(0,65)+"..." : errorMsg);
        String l3 = "§7Форматы: §8MP4, AVI, MKV, MOV, WebM";
        g.drawString(font, l1, cx-font.width(l1)/2, by+28, 0xFFFF4444, false);
        g.drawString(font, l2, cx-font.width(l2)/2, by+44, TEXT_MUT, false);
        g.drawString(font, l3, cx-font.width(l3)/2, by+60, TEXT_MUT, false);

        if (hasTextContent()) {
            String tip = "§a✓ §7Вкладка §6Текст§7 — читайте урок прямо здесь";
            g.fill(bx+8, by+78, bx+bw-8, by+bh-8, 0xFF0A1A0A);
            renderOutline(g, bx+8, by+78, bx+bw-8, by+bh-8, 0xFF335533);
            g.drawString(font, tip, cx-font.width(tip)/2, by+86, 0xFF88CC88, false);
        }
    }

    // ── Логика управления ─────────────────────────────────────────────
    private void updateControls(int mx, int my, int contentTop) {
        long now = System.currentTimeMillis();
        // Only a pointer near the control strip or the tab bar counts as activity here;
        // mouseMoved, clicks and keys also refresh lastMouseMove anywhere.
        boolean over = my >= height - CTRL_H - 8 || my <= contentTop + 8;
        if (over) lastMouseMove = now;
        // The controls stay visible while paused or within 3.5 s of the last activity, and
        // otherwise fade towards 0.
        float target = (now - lastMouseMove < HIDE_DELAY || !playing) ? 1f : 0f;
        // Each frame closes 12% of the gap, so from full opacity it takes about 24 frames to drop
        // below 0.05.
        ctrlAlpha += (target - ctrlAlpha) * 0.12f;
        // A nearly hidden strip clears every hover flag, so buttons do not light up when they
        // reappear.
        if (ctrlAlpha < 0.05f) { hoverProg=hoverVol=hoverFwd=hoverBack=hoverPlay=false; return; }

        // The hit boxes here mirror the positions renderControls uses to draw.
        int ct = height - CTRL_H;
        int py = ct + 12, by = ct + 32, cx = width/2;
        hoverProg = mx >= 18 && mx <= width-18 && my >= py-4 && my <= py + PROG_H + 4;
        hoverBack = mx >= cx-82 && mx <= cx-58 && my >= by && my <= by+20;
        hoverPlay = mx >= cx-18 && mx <= cx+18 && my >= by-4 && my <= by+24;
        hoverFwd  = mx >= cx+58 && mx <= cx+82 && my >= by && my <= by+20;
        hoverVol  = mx >= width-56 && mx <= width-32 && my >= by && my <= by+20;
    }

    private void renderControls(GuiGraphics g, int mx, int my, float e, int contentTop) {
        if (ctrlAlpha < 0.02f) return;
        // The strip background peaks at alpha 225, and its top border line at 255.
        int a = (int)(ctrlAlpha * 225);
        int ct = height - CTRL_H;
        g.fill(0, ct, width, height, (a << 24) | 0x04040E);
        g.fill(0, ct, width, ct+1, ((int)(ctrlAlpha*255) << 24) | 0x1A1A32);

        int py = ct+12, px1 = 18, px2 = width-18;
        int pw = px2-px1;
        g.fill(px1, py, px2, py+PROG_H, PROGRESS_BG);
        // Progress is position divided by duration: 42 s of a 180 s video on a 480 px window (pw =
        // 444) fills 103 px.
        float prog = durMs>0 ? (float)posMs/durMs : 0f;
        int prog_w = (int)(pw * prog);
        if (prog_w>0) g.fill(px1, py, px1+prog_w, py+PROG_H, GOLD);
        // The 8 px gold thumb sits at the current position while the bar is hovered or being
        // dragged.
        if (hoverProg || dragProg) { int thx=px1+prog_w; g.fill(thx-4,py-3,thx+4,py+PROG_H+3,GOLD); }

        g.drawString(font, "§7"+fmtTime(posMs), px1, py+PROG_H+4, TEXT_MUT, false);
        String tot = fmtTime(durMs);
        g.drawString(font,"§7"+tot, px2-font.width("§7"+tot), py+PROG_H+4, TEXT_MUT, false);

        int by = ct+34, cx = width/2;
        renderBtn(g, cx-82, by, 22, 18, "§7«10", hoverBack);
        // playing selects the icon: two bars while playing, a triangle while paused.
        renderMainBtn(g, cx-18, by-4, 36, 26, playing, hoverPlay);
        renderBtn(g, cx+60, by, 22, 18, "§710»", hoverFwd);
        int vx=width-130, vw=64;
        g.fill(vx, by+6, vx+vw, by+12, PROGRESS_BG);
        // The volume bar shows 0 while muted, but volume keeps its value so unmuting restores it.
        g.fill(vx, by+6, vx+(int)(vw*(muted?0f:volume)), by+12, GOLD);
        // The volume button label shows M when muted and otherwise one of two note glyphs, split
        // at volume 0.5.
        renderBtn(g, width-56, by, 22, 18, muted?"§7M":volume>0.5f?"§7♪":"§7♩", hoverVol);
        g.drawString(font,"§8[Пробел] Пауза  [←→] ±10с  [↑↓] громкость  [M] откл. звук",20,by+6,TEXT_MUT,false);
    }

    // ================================================================
    //  ВКЛАДКА ТЕКСТ
    // ================================================================

    // ── Есть ли текстовый контент ─────────────────────────────────────
    private boolean hasTextContent() {
        // Null and whitespace-only content both count as missing, which selects the placeholder
        // and drops the Text-tab hints.
        return entry.textContent != null && !entry.textContent.isBlank();
    }

    // ── Рендер вкладки текста ─────────────────────────────────────────
    private void renderTextTab(GuiGraphics g, int mx, int my, int contentTop) {
        // Плавный скролл
        textScrollOffset += (textScrollTarget - textScrollOffset) * 0.15f;

        // The panel is inset by a seventh of the width on each side: a 700 px window gives x 100
        // and width 500, so lines wrap at 460 px.
        int panelX = width/7;
        int panelW = width - panelX*2;
        int panelY = contentTop + 10;
        int panelH = height - panelY - 10;

        // Панель фон
        g.fill(panelX, panelY, panelX+panelW, panelY+panelH, BG_PANEL);
        renderOutline(g, panelX, panelY, panelX+panelW, panelY+panelH, BORDER_LT);
        g.fill(panelX, panelY, panelX + panelW, panelY + 2, GOLD);

        // Without text the placeholder is drawn and nothing is scrolled or wrapped.
        if (!hasTextContent()) {
            // Заглушка
            int cx = panelX + panelW/2, cy = panelY + panelH/2;
            String l1 = "§7Текстовый конспект не найден";
            String l2 = "§8Добавьте поле \"textContent\" в tutorials.json на сервере";
            g.drawString(font, l1, cx - font.width(l1)/2, cy - 8, TEXT_SEC, false);
            g.drawString(font, l2, cx - font.width(l2)/2, cy + 8, TEXT_MUT, false);
            return;
        }

        // Заголовок внутри панели
        String title = "§l" + entry.title;
        g.drawString(font, title, panelX + 18, panelY + 12, TEXT_PRI, false);
        g.fill(panelX+18, panelY+26, panelX+18+font.width(title), panelY+27, GOLD_DIM);

        // Категория справа
        if (entry.category != null && !entry.category.isBlank()) {
            // The badge is right-aligned 14 px from the panel edge and, unlike the top bar, is
            // drawn without a fit check.
            int cw=font.width(entry.category)+12, cx2=panelX+panelW-cw-14;
            g.fill(cx2, panelY+10, cx2+cw, panelY+26, 0xFF12112A);
            renderOutline(g, cx2, panelY+10, cx2+cw, panelY+26, PURPLE);
            g.drawString(font, entry.category, cx2+6, panelY+15, PURPLE, false);
        }

        // Разделитель
        g.fill(panelX+10, panelY+32, panelX+panelW-10, panelY+33, BORDER_LT);

        // Контент с word wrap и скроллом
        int textAreaTop = panelY + 38;
        int textAreaH   = panelH - 48;
        // Lines are re-wrapped every frame, so a window resize or a content change shows up at
        // once.
        List<String> lines = buildTextLines(panelW - 40);

        // Each line takes 11 px, plus 20 px of padding: 30 lines give 350 px, and with a 200 px
        // area the scroll range is 0..150.
        int totalH = lines.size() * 11 + 20;
        float maxScroll = Math.max(0, totalH - textAreaH);
        // Clamping here also pulls back targets pushed past either end by the wheel or keys, so
        // repeated scrolling at an end does not build up.
        textScrollTarget = Math.max(0, Math.min(textScrollTarget, maxScroll));
        textScrollOffset = Math.max(0, Math.min(textScrollOffset, maxScroll));

        int scrollY = (int)textScrollOffset;

        // Clip region
        g.enableScissor(
                panelX + 10, textAreaTop, panelX + panelW - 10, textAreaTop + textAreaH);

        int ly = textAreaTop + 6 - scrollY;
        for (String line : lines) {
            // Lines wholly outside the area are skipped but still advance ly, so later lines keep
            // their positions.
            if (ly + 11 >= textAreaTop && ly <= textAreaTop + textAreaH) {
                // Заголовок секции (==...==)
                if (line.startsWith("==") && line.endsWith("==")) {
                    // Every '=' in the line is removed, not just the markers: "== Setup =="
                    // becomes "Setup".
                    String hdr = line.replace("=","").trim();
                    g.drawString(font, "§l§6" + hdr, panelX + 18, ly, GOLD, false);
                    g.fill(panelX+18, ly+12, panelX+panelW-18, ly+13, GOLD_DIM);
                }
                // Обычная строка (пункты •, ШАГ и СОВЕТ выделяются ярче)
                else if (!line.isEmpty()) {
                    // Lines starting with a bullet or the words ШАГ or СОВЕТ use the primary text
                    // colour; other lines use the secondary one.
                    boolean hl = line.startsWith("•") || line.startsWith("ШАГ") || line.startsWith("СОВЕТ");
                    g.drawString(font, line, panelX + 18, ly, hl ? TEXT_PRI : TEXT_SEC, false);
                }
            }
            ly += 11;
        }

        g.disableScissor();

        // Полоса скролла
        if (totalH > textAreaH) {
            // The thumb height is proportional to the visible share but at least 20 px: 200 of 350
            // px gives 114 px, and at scrollY 75 of 150 it sits 43 px down.
            float t = (float)textAreaH / totalH;
            int th = Math.max(20, (int)(textAreaH * t));
            float pct = maxScroll > 0 ? (float)scrollY / maxScroll : 0;
            int ty2 = textAreaTop + (int)((textAreaH - th) * pct);
            int sbX = panelX + panelW - 6;
            // Only the x position is tested for hover, so the thumb lights up anywhere in that 4
            // px column.
            boolean sh = mx >= sbX && mx <= sbX+4;
            g.fill(sbX, textAreaTop, sbX+4, textAreaTop+textAreaH, 0xFF0A0A18);
            g.fill(sbX, ty2, sbX+4, ty2+th, sh ? GOLD : 0xFF353555);
        }
    }

    /** Разбивает textContent на строки с учётом ширины окна. */
    private List<String> buildTextLines(int maxW) {
        List<String> result = new ArrayList<>();
        // Null yields an empty list; blank text never reaches here, because renderTextTab shows
        // the placeholder first.
        if (entry.textContent == null) return result;
        // Разбиваем по реальным переносам строк из JSON
        for (String para : entry.textContent.split("\n")) {
            if (para.isEmpty()) { result.add(""); continue; }
            // Word wrap для каждого абзаца
            String[] words = para.split(" ");
            StringBuilder cur = new StringBuilder();
            for (String word : words) {
                // Words are added greedily until the measured width passes maxW, and then the line
                // is emitted and the word starts the next one.
                String test = cur.isEmpty() ? word : cur + " " + word;
                // The !cur.isEmpty() check lets a single word wider than maxW sit alone on its own
                // line instead of looping or being dropped.
                if (font.width(test) > maxW && !cur.isEmpty()) {
                    result.add(cur.toString());
                    cur = new StringBuilder(word);
                } else {
                    cur = new StringBuilder(test);
                }
            }
            if (!cur.isEmpty()) result.add(cur.toString());
        }
        return result;
    }

    // ================================================================
    //  ВИДЕО: ЗАГРУЗКА
    // ================================================================
    private void startVideoLoad() {
        // Guards against a second loader thread; render() already checks the same flags, but this
        // keeps the method safe to call on its own.
        if (videoLoading || loaded || videoPath == null) return;
        videoLoading = true;
        Thread t = new Thread(() -> {
            try {
                VideoDecoder d = new VideoDecoder(videoPath.toString());
                // load() runs off the render thread so opening the file does not freeze the game;
                // only the finished decoder is published.
                d.load();
                minecraft.execute(() -> {
                    // If the screen was closed meanwhile, nothing else would stop the decoder, so it
                    // is disposed here.
                    if (minecraft.screen != this) { d.dispose(); videoLoading = false; return; }
                    // Fields are assigned inside execute so they change on the client thread
                    // between frames, never halfway through a render.
                    decoder = d;
                    durMs = d.getDurationMs();
                    loaded = true;
                    videoLoading = false;
                    // Playback starts only if the user has not paused; playing is true unless
                    // toggle() has run on an existing decoder.
                    if (playing) d.play();
                });
            } catch (Throwable ex) {
                AlmeRex.LOGGER.error("[AlmeRex] Ошибка видео: {}", ex.getMessage(), ex);
                // Exceptions with no message fall back to the class name, so the error box never
                // shows an empty reason.
                String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                minecraft.execute(() -> { hasError=true; errorMsg=msg; videoLoading=false; });
            }
        }, "AlmeRex-VideoLoad");
        // A daemon thread does not keep the JVM alive if the game exits while a video is still
        // opening.
        t.setDaemon(true);
        t.start();
    }

    // ================================================================
    //  ВИДЖЕТЫ
    // ================================================================
    private void renderBtn(GuiGraphics g, int x, int y, int w, int h, String label, boolean hov) {
        g.fill(x, y, x+w, y+h, hov ? 0xFF181830 : 0xFF0E0E1E);
        renderOutline(g, x, y, x+w, y+h, hov ? GOLD : BORDER);
        g.drawString(font, label, x+w/2-font.width(label)/2, y+h/2-4, hov ? GOLD : TEXT_SEC, false);
    }

    private void renderMainBtn(GuiGraphics g, int x, int y, int w, int h, boolean isPlay, boolean hov) {
        if (hov) g.fill(x-3, y-3, x+w+3, y+h+3, 0x22E8C547);
        g.fill(x,y,x+w,y+h, hov ? 0xFF1E1B00 : 0xFF0E0E1E);
        renderOutline(g,x,y,x+w,y+h, hov ? GOLD : BORDER);
        int cx=x+w/2, cy=y+h/2;
        int ic = hov ? GOLD : TEXT_PRI;
        // While playing, the two 4 px bars show the pause action; otherwise the triangle is drawn.
        if (isPlay) { g.fill(cx-7,cy-7,cx-3,cy+7,ic); g.fill(cx+3,cy-7,cx+7,cy+7,ic); }
        else {
            int th=14, sx2=cx-th/4, sy2=cy-th/2, half=th/2;
            // Row widths grow 1..7 and then shrink 7..1 over 14 rows, giving a right-pointing
            // triangle that starts 3 px left of the centre.
            for (int row=0; row<th; row++) { int pw=row<half?row+1:th-row; g.fill(sx2,sy2+row,sx2+pw,sy2+row+1,ic); }
        }
    }

    private void renderOutline(GuiGraphics g, int x1, int y1, int x2, int y2, int col) {
        // The four 1 px edges are drawn inside the given bounds, so an outline never grows the
        // box.
        g.fill(x1,y1,x2,y1+1,col); g.fill(x1,y2-1,x2,y2,col);
        g.fill(x1,y1,x1+1,y2,col); g.fill(x2-1,y1,x2,y2,col);
    }

    private String fmtTime(long ms) {
        // Whole minutes and zero-padded seconds: 125000 ms gives 125 s and "2:05"; minutes are not
        // wrapped into hours.
        long s = ms/1000; return String.format("%d:%02d", s/60, s%60);
    }

    // ================================================================
    //  ВВОД
    // ================================================================
    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Any click counts as activity and brings back the faded controls.
        lastMouseMove = System.currentTimeMillis();

        // Кнопка закрыть и кнопка назад
        if (mx>=width-36 && mx<=width-8 && my>=7 && my<=33) { close(); return true; }
        if (mx>=8 && mx<=104 && my>=8 && my<=32) { close(); return true; }

        // Вкладки
        int ty = TOP_H;
        for (int i=0; i<2; i++) {
            // The tab step of 144 is the 140 px width plus the 4 px gap used by renderTab.
            int tx=8+i*144, tw=140;
            if (mx>=tx && mx<=tx+tw && my>=ty && my<=ty+TAB_H) { activeTab=i; return true; }
        }

        // Player clicks are handled only on the video tab after the natives are ready; on the text
        // tab they go to super.
        if (activeTab == TAB_VIDEO && VideoDecoder.nativesReady) {
            int ct = height - CTRL_H;
            int py=ct+12;
            if (mx>=18 && mx<=width-18 && my>=py-5 && my<=py+PROG_H+5) {
                // A press on the progress bar seeks to the clicked fraction and starts a drag,
                // which mouseDragged continues until release.
                seekTo((float)((mx-18)/(width-36))); dragProg=true; return true;
            }
            int by=ct+30, cx=width/2;
            if (mx>=cx-18&&mx<=cx+18&&my>=by-4&&my<=by+26) { toggle(); return true; }
            if (mx>=cx-82&&mx<=cx-60&&my>=by&&my<=by+20) { seekRel(-10000); return true; }
            if (mx>=cx+60&&mx<=cx+82&&my>=by&&my<=by+20) { seekRel(10000); return true; }
            if (mx>=width-130&&mx<=width-66&&my>=by+4&&my<=by+14) {
                // The volume bar spans 64 px from width - 130, so a click 32 px in sets the volume
                // to 0.5 and unmutes.
                setVol((float)((mx-(width-130))/64)); return true;
            }
            if (mx>=width-56&&mx<=width-34&&my>=by&&my<=by+20) {
                // Muting sends 0 to the decoder but leaves volume unchanged for the next unmute.
                muted=!muted; if(decoder!=null) decoder.setVolume(muted?0f:volume); return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // During a drag the fraction is clamped to 0..1, so dragging past either end seeks to the
        // start or the end.
        if (dragProg) { seekTo((float)Math.max(0,Math.min(1,(mx-18)/(width-36)))); return true; }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        dragProg = false; return super.mouseReleased(mx, my, btn);
    }

    @Override
    public void mouseMoved(double mx, double my) { lastMouseMove = System.currentTimeMillis(); }

    /** Прокрутка текста колёсиком мыши на вкладке "Текст". */
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (activeTab == TAB_TEXT) {
            // Wheel input moves the target 18 px per unit, with positive dy scrolling up;
            // renderTextTab clamps and eases it.
            textScrollTarget = (float)(textScrollTarget - dy * TEXT_SCROLL_SPEED);
            return true;
        }
        // On the video tab the wheel is not consumed, so other handlers may still receive it.
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Key presses also count as activity, so keyboard control brings the hidden strip back.
        lastMouseMove = System.currentTimeMillis();
        // Escape and Q both return to the parent screen through close().
        if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_Q) { close(); return true; }
        // T — переключить вкладку
        if (key == GLFW.GLFW_KEY_T) { activeTab = activeTab==TAB_VIDEO ? TAB_TEXT : TAB_VIDEO; return true; }

        if (activeTab == TAB_VIDEO && VideoDecoder.nativesReady) {
            switch (key) {
                // Letter keys K/J/L duplicate Space and the ←/→ arrows.
                case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_K -> { toggle(); return true; }
                case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_J  -> { seekRel(-10000); return true; }
                case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_L -> { seekRel(10000); return true; }
                // Volume steps by 0.1 and is clamped to 0..1; setVol also unmutes.
                case GLFW.GLFW_KEY_UP   -> { setVol(Math.min(1f, volume+0.1f)); return true; }
                case GLFW.GLFW_KEY_DOWN -> { setVol(Math.max(0f, volume-0.1f)); return true; }
                case GLFW.GLFW_KEY_M    -> { muted=!muted; if(decoder!=null) decoder.setVolume(muted?0f:volume); return true; }
            }
        } else if (activeTab == TAB_TEXT) {
            // Arrow keys scroll the text 20 px and Page keys 100 px; the range is clamped on the
            // next frame.
            if (key == GLFW.GLFW_KEY_UP)        { textScrollTarget -= 20f; return true; }
            if (key == GLFW.GLFW_KEY_DOWN)      { textScrollTarget += 20f; return true; }
            if (key == GLFW.GLFW_KEY_PAGE_UP)   { textScrollTarget -= 100f; return true; }
            if (key == GLFW.GLFW_KEY_PAGE_DOWN) { textScrollTarget += 100f; return true; }
        }
        return super.keyPressed(key, scan, mods);
    }

    // ── Действия ──────────────────────────────────────────────────────
    private void toggle() {
        if (decoder==null) return;
        // Pausing or resuming refreshes the activity time, and a paused state keeps the controls
        // visible through updateControls.
        if (playing) { decoder.pause(); playing=false; } else { decoder.play(); playing=true; }
        lastMouseMove=System.currentTimeMillis();
    }
    /**
     * A fraction of the duration, for example 0.25 of 180000 ms, seeks to 45000 ms; nothing
     * happens before the duration is known.
     */
    private void seekTo(float pct) { if(decoder!=null&&durMs>0) decoder.seekTo((long)(pct*durMs)); }
    /**
     * The target is clamped to 0..durMs, so a jump back 10 s from 5 s goes to 0.
     */
    private void seekRel(long d)   { if(decoder!=null) decoder.seekTo(Math.max(0,Math.min(durMs,posMs+d))); }
    /**
     * Any volume change clears mute, matching the bar's drawing of muted as 0.
     */
    private void setVol(float v)   { volume=v; muted=false; if(decoder!=null) decoder.setVolume(v); }

    private void close() {
        // The decoder is stopped and disposed before the screen switches, and the field is nulled
        // so a repeated close does not dispose it twice.
        if (decoder!=null) { decoder.stop(); decoder.dispose(); decoder=null; }
        minecraft.setScreen(parent);
    }

    /**
     * The framework's close request goes through the same cleanup as the close and back buttons.
     */
    @Override public void onClose() { close(); }
    /**
     * Returning false keeps the game running behind this screen instead of pausing it.
     */
    @Override public boolean isPauseScreen() { return false; }
}
