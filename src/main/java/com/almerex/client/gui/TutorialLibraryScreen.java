/*
 * Full-screen client menu that lists tutorial entries from ClientTutorialCache, filters them by
 * category and search text, and lets the player download a video through ClientVideoDownloader and
 * open it in VideoPlayerScreen. init either loads the cached entries or shows a waiting state. In
 * the waiting state it registers a callback that reloads the entries on the client thread once the
 * cache reports it is loaded. Each frame, render draws the header, the sidebar with categories and
 * a scrolling card list, the detail panel and the status bar, polling download status and progress
 * instead of receiving callbacks. The input handlers recompute the same fixed rectangles the
 * render methods draw, so layout changes must be made in both places. sidebarCardListTop and
 * scrollOffset are the render state they share with mouseClicked and mouseScrolled.
 */
package com.almerex.client.gui;

import com.almerex.AlmeRex;
import com.almerex.client.ClientTutorialCache;
import com.almerex.client.ClientVideoDownloader;
import com.almerex.config.TutorialEntry;
import com.almerex.network.RequestTutorialListPacket;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Extends the vanilla Screen, which supplies width, height, font and minecraft; width and height
 * are read every frame, so panel sizes follow the window while header controls sit at fixed x
 * offsets.
 */
public class TutorialLibraryScreen extends Screen {

    // ── Палитра ───────────────────────────────────────────────────────────────
    private static final int BG_DARK    = 0xFF07070F;
    /**
     * Colours are ARGB ints with alpha in the top byte: 0xFF is opaque, and GOLD_GLOW's 0x33 is
     * about 20 percent opacity.
     */
    private static final int BG_PANEL   = 0xFF0F0F1C;
    private static final int BG_CARD    = 0xFF171726;
    private static final int BG_CARD_HOV= 0xFF1F1F35;
    private static final int BG_CARD_SEL= 0xFF252540;
    private static final int GOLD       = 0xFFE8C547;
    private static final int GOLD_DIM   = 0xFF7A6520;
    private static final int GOLD_GLOW  = 0x33E8C547;
    private static final int CYAN       = 0xFF47D4E8;
    private static final int PURPLE     = 0xFF9B7FE8;
    private static final int GREEN      = 0xFF47C870;
    private static final int RED        = 0xFFE84747;
    private static final int TEXT_PRI   = 0xFFEEEEF5;
    private static final int TEXT_SEC   = 0xFFAAAAAF;
    private static final int TEXT_MUT   = 0xFF555566;
    private static final int BORDER_DIM = 0xFF252538;
    private static final int BORDER_LIT = 0xFF363650;
    private static final int SCROLLBAR_FG  = 0xFF353550;
    private static final int SCROLLBAR_HOV = 0xFFE8C547;

    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int SIDEBAR_W  = 260;
    /**
     * Cards repeat every CARD_H + CARD_GAP = 92 pixels; renderCardList, mouseClicked and
     * mouseScrolled all derive positions from this stride, so changing either constant moves
     * drawing and hit-testing together.
     */
    private static final int CARD_H     = 86;
    private static final int CARD_GAP   = 6;
    /**
     * HEADER_H and STATUS_H bound the vertical region that both the sidebar and the detail panel
     * fill.
     */
    private static final int HEADER_H   = 50;
    private static final int STATUS_H   = 30;

    // ── Состояние ─────────────────────────────────────────────────────────────
    private List<TutorialEntry> allEntries  = new ArrayList<>();
    /**
     * Rebuilt by applyFilter from allEntries; both the card list and arrow-key navigation index
     * into this list.
     */
    private List<TutorialEntry> filtered    = new ArrayList<>();
    private List<String>        categories  = new ArrayList<>();

    /**
     * "Все" is the sentinel category that matches every entry; rebuildCategories always puts it
     * first and falls back to it when the chosen category disappears.
     */
    private String        selectedCategory  = "Все";
    private TutorialEntry selectedEntry     = null;
    /**
     * scrollOffset eases toward targetScroll each frame; the mouse wheel moves only targetScroll,
     * and applyFilter zeroes both.
     */
    private float         scrollOffset      = 0f;
    private float         targetScroll      = 0f;
    /**
     * Set to the hovered card or category index while rendering and reset to -1 at the end of
     * render, so they hold a value only during the frame that set them.
     */
    private int           hovIdx            = -1;
    private int           hovCat            = -1;
    private float         panelAnim         = 0f;
    private long          animStart;
    /**
     * Written by renderSidebar on every non-waiting frame and read by mouseClicked and
     * mouseScrolled, so card hit-testing follows the last drawn frame; before the first such frame
     * it is 0.
     */
    private int           sidebarCardListTop = 0;  // будет установлена при рендере
    private String        searchText        = "";
    private boolean       searchFocus       = false;

    // Звёзды
    private float[] sX, sY, sB, sSpd;
    /**
     * Length of the parallel star arrays holding normalised position, base brightness and upward
     * speed, all as fractions of the screen.
     */
    private static final int STARS = 55;

    // Ожидание сервера
    private boolean waitingForServer = false;
    /**
     * Start of the current wait, used by renderServerWaiting to show the no-response hint after 5
     * seconds.
     */
    private long    waitingStart     = 0;
    /**
     * Spinner rotation in degrees, advanced by 4 per rendered frame, so the spin speed follows the
     * frame rate.
     */
    private float   loadingAngle     = 0;

    /**
     * Stars are set up once per screen instance; entries are loaded later in init, once the screen
     * has a minecraft reference and a size.
     */
    public TutorialLibraryScreen() {
        super(Component.literal("Библиотека обучения"));
        initStars();
    }

    private void initStars() {
        // The fixed seed gives the same initial star layout every time; only respawned stars later
        // get random x positions.
        Random r = new Random(1337L);
        sX = new float[STARS]; sY = new float[STARS];
        sB = new float[STARS]; sSpd = new float[STARS];
        for (int i = 0; i < STARS; i++) {
            sX[i]   = r.nextFloat();
            sY[i]   = r.nextFloat();
            // Brightness falls in 0.2 to 0.8 and speed in 0.00015 to 0.0004 screen heights per
            // frame, so a star crosses the screen in roughly 2500 to 6700 frames.
            sB[i]   = 0.2f + r.nextFloat() * 0.6f;
            sSpd[i] = 0.00015f + r.nextFloat() * 0.00025f;
        }
    }

    // ── Инициализация ─────────────────────────────────────────────────────────

    @Override
    protected void init() {
        super.init();
        // Resets the clock whose elapsed seconds drive star twinkle and the pulsing effects in
        // render.
        animStart = System.currentTimeMillis();
        reloadEntries();
    }

    /**
     * Either copies the cached entries and rebuilds categories and filter, or switches to the
     * waiting state and arranges to run itself again once the cache reports it is loaded.
     */
    private void reloadEntries() {
        if (ClientTutorialCache.isLoaded()) {
            // The screen works on its own ArrayList copy of the cached entries, and leaving the
            // waiting state here is what lets the sidebar and detail panel draw content again.
            allEntries      = new ArrayList<>(ClientTutorialCache.getEntries());
            waitingForServer = false;
            rebuildCategories();
            applyFilter();
        } else {
            waitingForServer = true;
            waitingStart     = System.currentTimeMillis();
            allEntries       = new ArrayList<>();
            filtered         = new ArrayList<>();
            // minecraft.execute queues reloadEntries onto the client thread; the screen check
            // skips the reload when another screen has replaced this one meanwhile.
            ClientTutorialCache.onLoaded(() -> {
                if (minecraft != null && minecraft.screen == this)
                    minecraft.execute(this::reloadEntries);
            });
        }
    }

    /**
     * Builds the list as "Все" followed by each non-blank entry category once, in order of first
     * appearance; entries in Основы, Бой, Основы give [Все, Основы, Бой].
     */
    private void rebuildCategories() {
        categories = new ArrayList<>();
        categories.add("Все");
        allEntries.stream()
                .map(e -> e.category)
                .filter(c -> c != null && !c.isBlank())
                .distinct()
                .forEach(categories::add);
        // Keeps selectedCategory valid after a reload, since applyFilter would otherwise match
        // nothing for a category that no longer exists.
        if (!categories.contains(selectedCategory)) selectedCategory = "Все";
    }

    /**
     * Keeps entries whose category matches (or all of them for "Все") and whose title or
     * description contains searchText case-insensitively; searching "РЕД" matches a title
     * "Редстоун схемы".
     */
    private void applyFilter() {
        filtered = allEntries.stream()
                .filter(e -> selectedCategory.equals("Все") || selectedCategory.equals(e.category))
                .filter(e -> searchText.isBlank() ||
                        e.title.toLowerCase().contains(searchText.toLowerCase()) ||
                        (e.description != null && e.description.toLowerCase().contains(searchText.toLowerCase())))
                .collect(Collectors.toList());
        // Scroll resets because the old offset may point past the end of a shorter list.
        scrollOffset = 0f; targetScroll = 0f;
        // The selection survives filtering when an entry with the same id is still visible;
        // otherwise the first visible entry is selected, and when nothing matches selectedEntry is
        // left as it was.
        if (!filtered.isEmpty() &&
                (selectedEntry == null || filtered.stream().noneMatch(e -> e.id.equals(selectedEntry.id)))) {
            selectedEntry = filtered.get(0);
            panelAnim = 0f;
        }
    }

    // ── Рендер ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Seconds since init, used for time-based pulsing; the star drift, spinner, scroll easing
        // and panelAnim below step per frame instead.
        float elapsed = (System.currentTimeMillis() - animStart) / 1000f;
        loadingAngle += 4f;
        // panelAnim climbs by 0.07 per frame and is capped at 1, reaching it about 15 frames after
        // a reset to 0.
        panelAnim = Math.min(1f, panelAnim + 0.07f);

        // Звёзды
        for (int i = 0; i < STARS; i++) {
            // Stars drift upward; one leaving the top re-enters at the bottom with a new random x.
            sY[i] -= sSpd[i];
            if (sY[i] < 0) { sY[i] = 1f; sX[i] = (float) Math.random(); }
        }

        // Фон
        g.fill(0, 0, width, height, BG_DARK);
        renderStars(g, elapsed);

        // Panels are drawn after the background; renderSidebar also records sidebarCardListTop and
        // the hover indices for this frame.
        renderHeader(g, mx, my, elapsed);
        renderSidebar(g, mx, my, elapsed);
        renderDetail(g, mx, my, elapsed);
        renderStatusBar(g);

        hovIdx = -1; hovCat = -1;
    }

    private void renderStars(GuiGraphics g, float e) {
        for (int i = 0; i < STARS; i++) {
            // Each star twinkles on a sine with phase offset i, so neighbours are out of step;
            // alpha b*160 stays at most 128 because sB is at most 0.8.
            float b = (float)(sB[i] * (0.5 + 0.5 * Math.sin(e * 1.8 + i)));
            int a = (int)(b * 160);
            // Each star is a single-pixel fill, with the alpha shifted into the top byte over a
            // fixed pale-blue RGB.
            g.fill((int)(sX[i]*width), (int)(sY[i]*height),
                    (int)(sX[i]*width)+1, (int)(sY[i]*height)+1,
                    (a << 24) | 0xAABBFF);
        }
    }

    // ── Шапка ─────────────────────────────────────────────────────────────────

    private void renderHeader(GuiGraphics g, int mx, int my, float e) {
        // The header band ends with a one-pixel border on its last row and a gold accent over the
        // left quarter just above it.
        g.fill(0, 0, width, HEADER_H, 0xFF0B0B18);
        g.fill(0, HEADER_H-1, width, HEADER_H, BORDER_LIT);
        g.fill(0, HEADER_H-2, width/4, HEADER_H-1, GOLD);

        // Алмаз-логотип
        renderDiamond(g, 16, 25, 7, GOLD);
        // The leading § formatting codes set colour and style and take precedence over the colour
        // argument; the final false turns off the drop shadow.
        g.drawString(font, "§6§lОБУЧЕНИЕ", 30, 11, TEXT_PRI, false);
        g.drawString(font, "§7Библиотека видеоуроков", 30, 24, TEXT_SEC, false);
        String cnt = allEntries.size() + " уроков";
        // The lesson count sits 8 pixels after the measured width of the title, plus 2 pixels
        // beyond the title's own x of 30.
        g.drawString(font, "§8" + cnt, 32 + font.width("§6§lОБУЧЕНИЕ") + 8, 16, TEXT_MUT, false);

        renderSearch(g, mx, my);
        renderRefreshBtn(g, mx, my, e);

        String hint = "§8[H] Закрыть";
        g.drawString(font, hint, width - font.width(hint) - 10, 19, TEXT_MUT, false);
    }

    private void renderSearch(GuiGraphics g, int mx, int my) {
        // These fixed coordinates are repeated in mouseClicked, and the box does not move with
        // window width.
        int sx = 280, sy = 13, sw = 220, sh = 22;
        boolean hov = mx>=sx && mx<=sx+sw && my>=sy && my<=sy+sh;
        g.fill(sx, sy, sx+sw, sy+sh, searchFocus ? 0xFF161628 : 0xFF111120);
        renderOutline(g, sx, sy, sx+sw, sy+sh, searchFocus ? GOLD : (hov ? BORDER_LIT : BORDER_DIM));
        g.drawString(font, "§8⌕", sx+5, sy+7, TEXT_MUT, false);
        if (searchText.isEmpty() && !searchFocus)
            g.drawString(font, "§8Поиск уроков...", sx+17, sy+7, TEXT_MUT, false);
        else {
            // The caret is appended only while focused and blinks on a one-second cycle: it is
            // visible while the millisecond clock divided by 500 is even.
            String txt = searchText + (searchFocus && (System.currentTimeMillis()/500)%2==0 ? "§f|" : "");
            g.drawString(font, "§f"+txt, sx+17, sy+7, TEXT_PRI, false);
        }
    }

    private void renderRefreshBtn(GuiGraphics g, int mx, int my, float e) {
        // Same rectangle as the refresh hit-test in mouseClicked; both treat all four edges as
        // inside.
        int bx=515, by=13, bw=80, bh=22;
        boolean hov = mx>=bx && mx<=bx+bw && my>=by && my<=by+bh;
        g.fill(bx, by, bx+bw, by+bh, hov ? 0xFF1A1A30 : 0xFF111120);
        renderOutline(g, bx, by, bx+bw, by+bh, hov ? GOLD : BORDER_DIM);
        g.drawString(font, "§7↺ Обновить", bx+8, by+7, hov ? GOLD : TEXT_SEC, false);
    }

    // ── Сайдбар ───────────────────────────────────────────────────────────────

    private void renderSidebar(GuiGraphics g, int mx, int my, float e) {
        g.fill(0, HEADER_H, SIDEBAR_W, height - STATUS_H, BG_PANEL);
        g.fill(SIDEBAR_W-1, HEADER_H, SIDEBAR_W, height-STATUS_H, BORDER_DIM);

        // While waiting, only a spinner is drawn and sidebarCardListTop keeps its previous value.
        if (waitingForServer) {
            renderWaitingSpinner(g, SIDEBAR_W/2, 110, e);
            String s = "§8Загрузка с сервера...";
            g.drawString(font, s, SIDEBAR_W/2 - font.width(s)/2, 135, TEXT_MUT, false);
            return;
        }

        // Category rows start at HEADER_H + 26 = 76 and step by 26 pixels with a 22-pixel hit
        // band; mouseClicked rebuilds the same positions.
        int y = HEADER_H + 10;
        g.drawString(font, "§8К А Т Е Г О Р И И", 14, y, TEXT_MUT, false);
        y += 16;

        for (int i = 0; i < categories.size(); i++) {
            String cat = categories.get(i);
            boolean sel = cat.equals(selectedCategory);
            boolean hov = mx>=8 && mx<=SIDEBAR_W-8 && my>=y && my<=y+22;
            if (hov) hovCat = i;

            if (sel) {
                g.fill(8, y, SIDEBAR_W-8, y+22, 0xFF1A1A2E);
                g.fill(8, y, 11, y+22, GOLD);
                g.fill(11, y, SIDEBAR_W-8, y+22, 0x0FE8C547);
            } else if (hov) {
                g.fill(8, y, SIDEBAR_W-8, y+22, 0xFF141422);
            }

            // Counts are recomputed by streaming allEntries for every row on every frame; the
            // "Все" row shows the total.
            long cnt = "Все".equals(cat) ? allEntries.size()
                    : allEntries.stream().filter(en -> cat.equals(en.category)).count();

            int col = sel ? GOLD : (hov ? TEXT_PRI : TEXT_SEC);
            g.drawString(font, catIcon(cat) + " " + cat, 18, y+7, col, false);

            String cs = String.valueOf(cnt);
            // The count badge is right-aligned with 4 pixels of padding each side; a number 12
            // pixels wide gives a 20-pixel badge ending 12 pixels from the column edge.
            int bw = font.width(cs) + 8, bx = SIDEBAR_W - bw - 12;
            g.fill(bx, y+5, bx+bw, y+17, sel ? 0xFF1E1C00 : 0xFF101020);
            renderOutline(g, bx, y+5, bx+bw, y+17, sel ? GOLD : BORDER_DIM);
            g.drawString(font, cs, bx+4, y+7, sel ? GOLD : TEXT_MUT, false);

            y += 26;
        }

        // Разделитель
        g.fill(14, y+4, SIDEBAR_W-14, y+5, BORDER_DIM);
        y += 14;
        g.drawString(font, "§8В И Д Е О", 14, y, TEXT_MUT, false);
        y += 14;
        // Recorded so that mouseClicked and mouseScrolled can locate cards without rerunning this
        // layout.
        sidebarCardListTop = y;

        // Список карточек
        renderCardList(g, mx, my, y);
    }

    /**
     * Draws the filtered cards inside a clipped list area, plus a scrollbar when the content is
     * taller than that area.
     */
    private void renderCardList(GuiGraphics g, int mx, int my, int startY) {
        int listTop = startY;
        int listBot = height - STATUS_H - 2;
        int listH   = listBot - listTop;
        int cardW   = SIDEBAR_W - 16;
        int totalH  = filtered.size() * (CARD_H + CARD_GAP);

        // Moves 14 percent of the remaining distance each frame; scrolling from 0 toward 100 gives
        // 14, then about 26, then about 36.
        scrollOffset += (targetScroll - scrollOffset) * 0.14f;
        // Clamped to [0, totalH - listH]; when all cards fit, the upper bound is 0 and the list
        // cannot scroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, totalH - listH)));

        // The scissor clips partly visible cards to the list area; it must be disabled after the
        // loop or later drawing would be clipped too.
        g.enableScissor(0, listTop, SIDEBAR_W, listBot);

        for (int i = 0; i < filtered.size(); i++) {
            TutorialEntry en = filtered.get(i);
            int cy = listTop + i * (CARD_H + CARD_GAP) - (int)scrollOffset;
            // Skips cards lying wholly above or below the list area.
            if (cy + CARD_H < listTop || cy > listBot) continue;

            boolean sel = selectedEntry != null && selectedEntry.id.equals(en.id);
            boolean hov = mx>=8 && mx<=SIDEBAR_W-8 && my>=cy && my<=cy+CARD_H;
            if (hov) hovIdx = i;

            renderCard(g, en, 8, cy, cardW, sel, hov);
        }

        g.disableScissor();

        // Скроллбар
        if (totalH > listH) {
            int sbX = SIDEBAR_W - 6;
            // Thumb height is proportional to the visible fraction with an 18-pixel minimum; listH
            // 300 and ten cards (totalH 920) give a 97-pixel thumb that travels 203 pixels as the
            // offset goes from 0 to 620.
            float t  = (float) listH / totalH;
            int th   = Math.max(18, (int)(listH * t));
            // Math.max(1, ...) keeps the division defined, though this branch runs only when
            // totalH exceeds listH.
            int ty   = listTop + (int)(scrollOffset / Math.max(1, totalH - listH) * (listH - th));
            boolean sh = mx>=sbX && mx<=sbX+4 && my>=listTop && my<=listBot;
            g.fill(sbX, listTop, sbX+4, listBot, 0xFF0A0A18);
            g.fill(sbX, ty, sbX+4, ty+th, sh ? SCROLLBAR_HOV : SCROLLBAR_FG);
        }
    }

    /**
     * Draws one 86-pixel card, stacking the play icon, title, category tag, status line, optional
     * progress bar, description and size at fixed y offsets of 8, 22, 38, 50 and 52.
     */
    private void renderCard(GuiGraphics g, TutorialEntry e, int x, int y, int w, boolean sel, boolean hov) {
        int bg = sel ? BG_CARD_SEL : (hov ? BG_CARD_HOV : BG_CARD);
        g.fill(x, y, x+w, y+CARD_H, bg);
        renderOutline(g, x, y, x+w, y+CARD_H, sel ? GOLD : (hov ? BORDER_LIT : BORDER_DIM));

        // Левая цветная полоса
        g.fill(x, y, x+3, y+CARD_H, sel ? GOLD : (hov ? BORDER_LIT : BORDER_DIM));

        // Иконка видео
        boolean avail = e.videoAvailableOnServer;
        ClientVideoDownloader.DownloadStatus dlSt = ClientVideoDownloader.getStatus(e.videoFile);
        // Icon colour is red when the server lacks the video, green once downloaded, and gold
        // otherwise.
        int iconCol = avail ? (dlSt == ClientVideoDownloader.DownloadStatus.DONE ? GREEN : GOLD) : RED;
        // Centres the 18-pixel icon vertically: y + 43 - 9.
        int iconX = x + 6, iconY = y + CARD_H/2 - 9;

        // Кнопка-play
        g.fill(iconX, iconY, iconX+18, iconY+18, 0xFF0A0A18);
        renderOutline(g, iconX, iconY, iconX+18, iconY+18, iconCol);
        renderPlayIcon(g, iconX+4, iconY+5, 8, iconCol);

        // With the card at x = 8 and w = 244, this gives tx = 38 and maxW = 202 pixels for the
        // title, description and progress bar.
        int tx = x + 30, maxW = w - tx - 4;

        // Заголовок
        String title = truncate(e.title, maxW);
        g.drawString(font, title, tx, y+8, sel ? GOLD : TEXT_PRI, false);

        // Категория + статус
        int tagY = y + 22;
        if (e.category != null && !e.category.isBlank()) {
            String cat = e.category;
            int tagW = font.width(cat) + 8;
            g.fill(tx, tagY, tx+tagW, tagY+12, 0xFF0D0D20);
            renderOutline(g, tx, tagY, tx+tagW, tagY+12, sel ? GOLD_DIM : BORDER_DIM);
            g.drawString(font, cat, tx+4, tagY+2, sel ? GOLD : TEXT_MUT, false);
        }

        // Статус видео
        int stY = y + 38;
        String statusStr; int statusCol;
        // Status text priority is: missing on the server, then downloaded, then downloading with a
        // percentage, else available.
        if (!avail) { statusStr = "Нет на сервере"; statusCol = RED; }
        else if (dlSt == ClientVideoDownloader.DownloadStatus.DONE) { statusStr = "Готово"; statusCol = GREEN; }
        else if (dlSt == ClientVideoDownloader.DownloadStatus.DOWNLOADING) {
            // Progress is a 0..1 fraction; 0.456 shows 45%, truncated rather than rounded.
            int pct = (int)(ClientVideoDownloader.getProgress(e.videoFile)*100);
            statusStr = "Загрузка " + pct + "%"; statusCol = CYAN;
        } else { statusStr = "Доступно"; statusCol = GOLD_DIM; }

        String statusIcon = !avail ? "§c✗ " : (dlSt == ClientVideoDownloader.DownloadStatus.DONE ? "§a✓ " : "§7○ ");
        g.drawString(font, statusIcon + statusStr, tx, stY, statusCol, false);

        // Прогресс загрузки
        if (dlSt == ClientVideoDownloader.DownloadStatus.DOWNLOADING) {
            float prog = ClientVideoDownloader.getProgress(e.videoFile);
            int barW = maxW, barY = stY+12;
            g.fill(tx, barY, tx+barW, barY+3, 0xFF0A0A18);
            g.fill(tx, barY, tx+(int)(barW*prog), barY+3, CYAN);
        }

        // Описание
        int descY = y + 52;
        if (e.description != null && !e.description.isBlank()) {
            String desc = truncate(e.description, maxW);
            g.drawString(font, "§8"+desc, tx, descY, TEXT_MUT, false);
        }

        // Размер файла (справа вверху)
        if (e.videoSizeBytes > 0) {
            String sz = formatSize(e.videoSizeBytes);
            g.drawString(font, "§8" + sz, x + w - font.width("§8"+sz) - 5, y + 8, TEXT_MUT, false);
        }
    }

    // ── Детальная панель ──────────────────────────────────────────────────────

    private void renderDetail(GuiGraphics g, int mx, int my, float e) {
        // The detail panel fills the area right of the sidebar between the header and the status
        // bar.
        int x = SIDEBAR_W, y = HEADER_H;
        int w = width - SIDEBAR_W, h = height - HEADER_H - STATUS_H;

        g.fill(x, y, x+w, y+h, 0xFF07070F);

        // Сетка
        for (int ly = y; ly < y+h; ly += 4)
            g.fill(x, ly, x+w, ly+1, 0x04FFFFFF);

        // Waiting takes precedence over both the empty state and the content state.
        if (waitingForServer) { renderServerWaiting(g, x, y, w, h, e); return; }
        if (selectedEntry == null) { renderEmptyDetail(g, x, y, w, h, e); return; }

        renderDetailContent(g, mx, my, x, y, w, h, e);
        cornerDecor(g, x, y, w, h);
    }

    private void renderServerWaiting(GuiGraphics g, int x, int y, int w, int h, float e) {
        int cx = x + w/2, cy = y + h/2;
        renderWaitingSpinner(g, cx, cy - 20, e);
        String s1 = "§7Подключение к серверу...";
        String s2 = "§8Загрузка списка обучающих видео";
        g.drawString(font, s1, cx - font.width(s1)/2, cy+8, TEXT_SEC, false);
        g.drawString(font, s2, cx - font.width(s2)/2, cy+22, TEXT_MUT, false);

        // After 5 seconds without a response, a hint is shown. The retry button is drawn only;
        // mouseClicked does not handle it.
        if (System.currentTimeMillis() - waitingStart > 5000) {
            String s3 = "§cНет ответа от сервера. Убедитесь что мод установлен на сервере.";
            // The hint wraps 50 pixels short of each panel side and is centred line by line, 12
            // pixels apart.
            List<String> lines = wrapText(s3, w - 100);
            int ly = cy + 42;
            for (String l : lines) {
                g.drawString(font, l, cx - font.width(l)/2, ly, 0xFFFF4444, false);
                ly += 12;
            }
            // Кнопка повтора
            int bx = cx - 60, by = ly + 8;
            g.fill(bx, by, bx+120, by+22, 0xFF1A0A0A);
            renderOutline(g, bx, by, bx+120, by+22, RED);
            String rb = "§c↺ Повторить запрос";
            g.drawString(font, rb, bx + 60 - font.width(rb)/2, by+7, 0xFFFF5555, false);
        }
    }

    /**
     * Ten short bars 36 degrees apart between radii 16 and 22, each filled as the bounding box of
     * its two endpoints plus 2 pixels.
     */
    private void renderWaitingSpinner(GuiGraphics g, int cx, int cy, float e) {
        for (int i = 0; i < 10; i++) {
            double a = Math.toRadians(loadingAngle + i * 36);
            int r1 = 16, r2 = 22;
            int x1 = cx + (int)(Math.cos(a)*r1), y1 = cy + (int)(Math.sin(a)*r1);
            int x2 = cx + (int)(Math.cos(a)*r2), y2 = cy + (int)(Math.sin(a)*r2);
            // Alpha fades from 255 to 39 around the ring, leaving a tail behind the leading bar;
            // Math.max keeps the value non-negative before shifting.
            int alpha = 255 - i * 24;
            g.fill(Math.min(x1,x2), Math.min(y1,y2), Math.max(x1,x2)+2, Math.max(y1,y2)+2,
                    (Math.max(0,alpha) << 24) | 0xE8C547);
        }
    }

    /**
     * The outer diamond pulses: p runs from 0.5 to 1.0, so its radius runs from 10 to 20 and its
     * alpha from 30 to 60.
     */
    private void renderEmptyDetail(GuiGraphics g, int x, int y, int w, int h, float e) {
        int cx = x + w/2, cy = y + h/2;
        float p = (float)(0.75 + 0.25*Math.sin(e*1.5));
        renderDiamond(g, cx, cy - 18, (int)(20*p), (int)(p*60) << 24 | 0xE8C547);
        renderDiamond(g, cx, cy - 18, 16, GOLD_DIM);
        g.drawString(font, "§7Выберите урок из списка",
                cx - font.width("§7Выберите урок из списка")/2, cy+10, TEXT_SEC, false);
        g.drawString(font, "§8для просмотра информации",
                cx - font.width("§8для просмотра информации")/2, cy+22, TEXT_MUT, false);
    }

    /**
     * Lays out from top to bottom with a running y (iy): the preview in the top third, title and
     * underline, tag row, description, file name and path hint, optional size, then the action
     * buttons. handleDetailClick repeats these exact increments to find the buttons, so any change
     * here must be mirrored there.
     */
    private void renderDetailContent(GuiGraphics g, int mx, int my, int x, int y, int w, int h, float e) {
        TutorialEntry en = selectedEntry;

        // Превью-рамка
        int prevH = h / 3;
        g.fill(x, y, x+w, y+prevH, BG_PANEL);
        renderPreview(g, x, y, w, prevH, e);

        // Метаданные под превью
        int iy = y + prevH + 18;
        g.drawString(font, "§l"+en.title, x+24, iy, TEXT_PRI, false);
        iy += 18;
        // The underline matches the bold title width plus 4, capped at the panel width minus the
        // 24-pixel margins.
        g.fill(x+24, iy, x+24+Math.min(font.width("§l"+en.title)+4, w-48), iy+2, GOLD);
        iy += 10;

        // Тег категории и статус файла
        if (en.category != null && !en.category.isBlank()) {
            int cw = font.width(en.category) + 12;
            g.fill(x+24, iy, x+24+cw, iy+16, 0xFF12112A);
            renderOutline(g, x+24, iy, x+24+cw, iy+16, PURPLE);
            g.drawString(font, en.category, x+30, iy+4, PURPLE, false);

            // Статус видео
            int sx2 = x + 24 + cw + 8;
            boolean avail = en.videoAvailableOnServer;
            String stTxt = avail ? "§aВидео на сервере" : "§cВидео отсутствует";
            int stW = font.width(stTxt) + 12;
            g.fill(sx2, iy, sx2+stW, iy+16, avail ? 0xFF0A1A0A : 0xFF1A0A0A);
            renderOutline(g, sx2, iy, sx2+stW, iy+16, avail ? 0xFF33AA33 : 0xFFAA3333);
            g.drawString(font, stTxt, sx2+6, iy+4, 0xFFFFFFFF, false);
        }

        iy += 26;

        // Описание
        g.drawString(font, "§8ОПИСАНИЕ", x+24, iy, TEXT_MUT, false);
        iy += 14;
        if (en.description != null && !en.description.isBlank()) {
            // Description lines wrap to the panel width minus 48 pixels and advance 12 pixels
            // each.
            for (String line : wrapText(en.description, w - 48)) {
                g.drawString(font, line, x+24, iy, TEXT_SEC, false);
                iy += 12;
            }
        }
        iy += 10;

        // Имя файла
        g.drawString(font, "§8ФАЙЛ НА СЕРВЕРЕ", x+24, iy, TEXT_MUT, false);
        iy += 14;
        g.drawString(font, "§f" + en.videoFile, x+24, iy, TEXT_SEC, false);
        iy += 12;
        String pathHint = "§8config/almerex/videos/" + en.videoFile;
        g.drawString(font, pathHint, x+24, iy, TEXT_MUT, false);
        iy += 14;

        if (en.videoSizeBytes > 0) {
            g.drawString(font, "§8Размер: §7" + formatSize(en.videoSizeBytes), x+24, iy, TEXT_MUT, false);
            iy += 14;
        }

        iy += 8;

        // Кнопки действий
        renderActionButtons(g, mx, my, x+24, iy, w-48, e, en);
    }

    /**
     * Chooses one of four presentations from server availability and download status: a
     * missing-file warning, watch and reset-cache buttons, a progress bar, or a download button.
     */
    private void renderActionButtons(GuiGraphics g, int mx, int my, int x, int y, int w, float e, TutorialEntry en) {
        boolean avail = en.videoAvailableOnServer;
        ClientVideoDownloader.DownloadStatus dlSt = ClientVideoDownloader.getStatus(en.videoFile);

        if (!avail) {
            // Видео отсутствует на сервере
            g.fill(x, y, x+260, y+32, 0xFF150505);
            renderOutline(g, x, y, x+260, y+32, 0xFF882222);
            g.drawString(font, "§c⚠  Видеофайл не найден на сервере", x+12, y+12, 0xFFFF4444, false);
            y += 40;
            g.drawString(font, "§8Загрузите файл в: §7config/almerex/videos/", x, y, TEXT_MUT, false);
            return;
        }

        if (dlSt == ClientVideoDownloader.DownloadStatus.DONE) {
            // Видео скачано — кнопка смотреть
            boolean hov = mx>=x && mx<=x+180 && my>=y && my<=y+32;

            // Тень
            g.fill(x+3, y+3, x+183, y+35, 0x44000000);
            // Фон кнопки
            g.fill(x, y, x+180, y+32, hov ? 0xFF1E1B00 : 0xFF141000);
            // Пульсирующая рамка
            int gAlpha = hov ? 255 : (int)(170 + 85 * Math.sin(e * 3));
            // When not hovered, the border alpha swings between 85 and 255 on sin(3e).
            renderOutline(g, x, y, x+180, y+32, (gAlpha << 24) | 0xE8C547);
            if (hov) g.fill(x+1, y+1, x+179, y+2, 0x33FFFFFF);
            g.drawString(font, "§6§l▶  СМОТРЕТЬ УРОК", x+24, y+12, GOLD, false);

            // Кнопка сброса кэша
            int bx2 = x + 188;
            boolean hov2 = mx>=bx2 && mx<=bx2+100 && my>=y && my<=y+32;
            g.fill(bx2, y, bx2+100, y+32, hov2 ? 0xFF101020 : 0xFF0A0A18);
            renderOutline(g, bx2, y, bx2+100, y+32, hov2 ? BORDER_LIT : BORDER_DIM);
            g.drawString(font, "§7↺ Сбросить кэш", bx2+8, y+12, hov2 ? TEXT_PRI : TEXT_SEC, false);

        } else if (dlSt == ClientVideoDownloader.DownloadStatus.DOWNLOADING ||
                dlSt == ClientVideoDownloader.DownloadStatus.REQUESTING) {
            // Прогресс загрузки
            float progress = ClientVideoDownloader.getProgress(en.videoFile);
            int pct = (int)(progress * 100);

            g.fill(x, y, x+260, y+20, 0xFF0A0A18);
            renderOutline(g, x, y, x+260, y+20, BORDER_DIM);
            // The fill spans up to 258 pixels inside the one-pixel border of the 260-pixel frame.
            g.fill(x+1, y+1, x+1+(int)(258*progress), y+19, CYAN);

            String dlTxt = "§3Загрузка... " + pct + "%";
            g.drawString(font, dlTxt, x+6, y+6, CYAN, false);
            y += 28;
            g.drawString(font, "§8Видео скачивается с сервера", x, y, TEXT_MUT, false);

        } else {
            // Кнопка скачать (файл есть на сервере)
            boolean hov = mx>=x && mx<=x+200 && my>=y && my<=y+32;
            g.fill(x, y, x+200, y+32, hov ? 0xFF001A1A : 0xFF001010);
            renderOutline(g, x, y, x+200, y+32, hov ? CYAN : BORDER_DIM);
            g.drawString(font, "§b↓  Загрузить видео", x+14, y+12, hov ? CYAN : TEXT_SEC, false);
        }
    }

    /**
     * Draws a framed placeholder with scan lines, a moving bright band, corner brackets and a
     * pulsing triangle, plus the selected file name when it fits.
     */
    private void renderPreview(GuiGraphics g, int x, int y, int w, int h, float e) {
        g.fill(x+14, y+10, x+w-14, y+h-10, 0xFF06060E);
        renderOutline(g, x+14, y+10, x+w-14, y+h-10, BORDER_LIT);

        int cx = x + w/2, cy = y + h/2;

        // Скан-линии
        for (int ly = y+11; ly < y+h-10; ly += 6)
            g.fill(x+15, ly, x+w-15, ly+1, 0x05FFFFFF);

        // Движущийся скан
        int sc = (int)((System.currentTimeMillis()/30) % Math.max(1, h-22));
        // The band drops one pixel every 30 ms and wraps after h - 22 pixels; Math.max(1, ...)
        // avoids a zero modulus when the panel is very short.
        g.fill(x+15, y+11+sc, x+w-15, y+13+sc, 0x12FFFFFF);

        // Угловые скобки
        int mx=x+14, my=y+10, mw=x+w-14, mh=y+h-10, cm=10;
        // Here mx, my, mw and mh are the inner frame's left, top, right and bottom edges, and cm
        // is the 10-pixel bracket arm length.
        g.fill(mx,my,mx+cm,my+2,GOLD_DIM); g.fill(mx,my,mx+2,my+cm,GOLD_DIM);
        g.fill(mw-cm,my,mw,my+2,GOLD_DIM); g.fill(mw-2,my,mw,my+cm,GOLD_DIM);
        g.fill(mx,mh-2,mx+cm,mh,GOLD_DIM); g.fill(mx,mh-cm,mx+2,mh,GOLD_DIM);
        g.fill(mw-cm,mh-2,mw,mh,GOLD_DIM); g.fill(mw-2,mh-cm,mw,mh,GOLD_DIM);

        // Пульсирующий ореол
        float pulse = (float)(0.8 + 0.2 * Math.sin(e * 2.8));
        // pulse spans 0.6 to 1.0, so the outer glow half-width runs about 19 to 32 and the
        // triangle size about 10 to 18.
        int glowR = (int)(32*pulse);
        g.fill(cx-glowR, cy-glowR/2, cx+glowR, cy+glowR/2, 0x14E8C547);
        int glowR2 = (int)(20*pulse);
        g.fill(cx-glowR2, cy-glowR2/2, cx+glowR2, cy+glowR2/2, 0x20E8C547);

        // Центральный треугольник
        int sz = (int)(18*pulse);
        renderBigTriangle(g, cx, cy, sz, GOLD);

        // Подпись превью
        g.drawString(font, "§8▸ ПРЕДПРОСМОТР", x+22, y+16, TEXT_MUT, false);
        // The file name label is skipped when there is no selection or no file name, and also when
        // it does not fit 60 pixels short of the panel width.
        if (selectedEntry != null && selectedEntry.videoFile != null) {
            String fn = selectedEntry.videoFile;
            int fnW = font.width("§8" + fn);
            if (fnW < w - 60)
                g.drawString(font, "§8"+fn, x+w-14-fnW, y+16, TEXT_MUT, false);
        }
    }

    // ── Статус-бар ────────────────────────────────────────────────────────────

    private void renderStatusBar(GuiGraphics g) {
        g.fill(0, height-STATUS_H, width, height, 0xFF07070E);
        g.fill(0, height-STATUS_H, width, height-STATUS_H+1, BORDER_DIM);

        // ready and cached are counted over allEntries, not the filtered list, on every frame.
        long ready  = allEntries.stream().filter(e -> e.videoAvailableOnServer).count();
        long cached = allEntries.stream().filter(e ->
                ClientVideoDownloader.getStatus(e.videoFile) == ClientVideoDownloader.DownloadStatus.DONE).count();

        g.drawString(font, "§7Видео: §a" + ready + " на сервере §8/ §7" + cached + " в кэше §8/ §7" + allEntries.size() + " всего",
                14, height - STATUS_H + 11, TEXT_MUT, false);

        String hint = "§8[H] закрыть  •  §7[ENTER/ЛКМ]§8 выбрать  •  §7[↑↓]§8 навигация";
        g.drawString(font, hint, width/2 - font.width(hint)/2, height - STATUS_H+11, TEXT_MUT, false);

        String ver = "§8AlmeRex §7v1.0.10";
        g.drawString(font, ver, width - font.width(ver) - 14, height - STATUS_H+11, TEXT_MUT, false);
    }

    // ── Вспомогательные рендер-методы ────────────────────────────────────────

    private void renderDiamond(GuiGraphics g, int cx, int cy, int r, int col) {
        // The first loop draws rows widening from 1 to 2r+1 pixels and ending at cy; the second
        // draws narrowing rows starting again at cy, with widths 2r-1 down to 1.
        for (int i = 0; i <= r; i++)
            g.fill(cx-i, cy-r+i, cx+i+1, cy-r+i+1, col);
        for (int i = r-1; i >= 0; i--)
            g.fill(cx-i, cy+r-i-1, cx+i+1, cy+r-i, col);
    }

    /**
     * Draws a right-pointing triangle as left-aligned rows; for sz = 8, the row widths are 1, 2,
     * 3, 4, 4, 3, 2, 1, starting at x + 2.
     */
    private void renderPlayIcon(GuiGraphics g, int x, int y, int sz, int col) {
        int h = sz, startX = x + sz/2 - sz/4, startY = y + sz/2 - h/2;
        int half = h/2;
        for (int row = 0; row < h; row++) {
            int pw = row < half ? row+1 : h-row;
            g.fill(startX, startY+row, startX+pw, startY+row+1, col);
        }
    }

    /**
     * Same row scheme at double height: sz = 18 gives 36 rows peaking at 18 pixels wide, starting
     * at cx - 9.
     */
    private void renderBigTriangle(GuiGraphics g, int cx, int cy, int sz, int col) {
        int h = sz*2, startY = cy - h/2, startX = cx - sz/2;
        int half = h/2;
        for (int row = 0; row < h; row++) {
            int pw = row < half ? row+1 : h-row;
            g.fill(startX, startY+row, startX+pw, startY+row+1, col);
        }
    }

    /**
     * Draws four one-pixel edges inside the box from x1 to x2 and y1 to y2, treating x2 and y2 as
     * exclusive like fill does.
     */
    private void renderOutline(GuiGraphics g, int x1, int y1, int x2, int y2, int col) {
        g.fill(x1, y1, x2, y1+1, col); g.fill(x1, y2-1, x2, y2, col);
        g.fill(x1, y1, x1+1, y2, col); g.fill(x2-1, y1, x2, y2, col);
    }

    /**
     * A gold bracket at the top-right corner and a dim one at the bottom-left, each with 10-pixel
     * arms 2 pixels thick.
     */
    private void cornerDecor(GuiGraphics g, int x, int y, int w, int h) {
        int r = 10;
        g.fill(x+w-r, y, x+w, y+2, GOLD); g.fill(x+w-2, y, x+w, y+r, GOLD);
        g.fill(x, y+h-2, x+r, y+h, BORDER_LIT); g.fill(x, y+h-r, x+2, y+h, BORDER_LIT);
    }

    /**
     * Any category not listed gets the generic marker.
     */
    private String catIcon(String cat) {
        return switch (cat) {
            case "Все"             -> "◈";
            case "Основы"          -> "◆";
            case "Продвинутое"     -> "⬡";
            case "Редстоун"        -> "◉";
            case "Строительство"   -> "▣";
            case "Бой"             -> "⬢";
            case "Моды"             -> "★";
            default                 -> "▸";
        };
    }

    /**
     * Removes one trailing character at a time until the text plus an ellipsis fits, stopping at
     * two characters so a very narrow width still returns something; a 250-pixel title in a
     * 202-pixel slot is shortened until text plus … measures at most 202.
     */
    private String truncate(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (s.length() > 2 && font.width(s+"…") > maxW) s = s.substring(0, s.length()-1);
        return s + "…";
    }

    /**
     * Binary units with one decimal below a gigabyte and two above; 1536 gives 1.5 КБ and
     * 5,242,880 gives 5.0 МБ, with the decimal mark of the default locale.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024*1024) return String.format("%.1f КБ", bytes/1024.0);
        if (bytes < 1024L*1024*1024) return String.format("%.1f МБ", bytes/1024.0/1024.0);
        return String.format("%.2f ГБ", bytes/1024.0/1024.0/1024.0);
    }

    /**
     * Greedy word wrap on single spaces: a word moves to a new line when adding it would exceed
     * maxW, but a single word wider than maxW stays whole on its own line. Empty text yields an
     * empty list.
     */
    private List<String> wrapText(String text, int maxW) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String test = line.isEmpty() ? word : line + " " + word;
            if (font.width(test) > maxW && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(test);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    // ── Ввод ──────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Any click drops search focus first, and only a click inside the search box restores it.
        searchFocus = false;

        // Поиск
        int sbX=280, sbY=13, sbW=220, sbH=22;
        // Same rectangle that renderSearch draws.
        if (mx>=sbX && mx<=sbX+sbW && my>=sbY && my<=sbY+sbH) {
            searchFocus = true; return true;
        }

        // Кнопка обновить
        int rx=515, ry=13, rw=80, rh=22;
        if (mx>=rx && mx<=rx+rw && my>=ry && my<=ry+rh) {
            // Сбрасываем кэш и отправляем новый запрос
            ClientTutorialCache.clear();
            PacketDistributor.sendToServer(new RequestTutorialListPacket());
            waitingForServer = true;
            waitingStart = System.currentTimeMillis();
            // filtered is not cleared here, but the waiting views and the early return below keep
            // its cards from being shown or clicked until the reload.
            allEntries = new ArrayList<>();
            ClientTutorialCache.onLoaded(() -> {
                if (minecraft != null) minecraft.execute(this::reloadEntries);
            });
            return true;
        }

        // While waiting, category and card clicks are not processed.
        if (waitingForServer) return super.mouseClicked(mx, my, btn);

        // Категории
        int cy = HEADER_H + 10 + 16;
        for (int i = 0; i < categories.size(); i++) {
            if (mx>=8 && mx<=SIDEBAR_W-8 && my>=cy && my<=cy+22) {
                selectedCategory = categories.get(i);
                applyFilter();
                panelAnim = 0f;
                return true;
            }
            cy += 26;
        }

        // Карточки (только в пределах колонки сайдбара)
        int listTop = sidebarCardListTop;
        // Clicks between the list top and the list bottom that renderCardList clips to are tested
        // against every filtered card, so cards scrolled under the status bar are not hit.
        if (mx >= 8 && mx <= SIDEBAR_W - 8 && my >= listTop && my <= height - STATUS_H - 2) {
            for (int i = 0; i < filtered.size(); i++) {
                // Same position formula as renderCardList, using the scroll offset of the last
                // frame.
                int cardY = listTop + i * (CARD_H + CARD_GAP) - (int)scrollOffset;
                if (my >= cardY && my <= cardY+CARD_H) {
                    TutorialEntry clicked = filtered.get(i);
                    // A click on the already-selected card acts like Enter; a first click only
                    // selects.
                    if (selectedEntry != null && selectedEntry.id.equals(clicked.id)) {
                        // Второй клик по выбранной — смотреть/скачать
                        handleWatchOrDownload(clicked);
                    } else {
                        selectedEntry = clicked;
                        panelAnim = 0f;
                    }
                    return true;
                }
            }
        }

        // Кнопки детальной панели
        if (selectedEntry != null && mx > SIDEBAR_W) {
            handleDetailClick(mx, my);
        }

        return super.mouseClicked(mx, my, btn);
    }

    /**
     * Recomputes where renderActionButtons drew the buttons, then acts on the one under the cursor
     * for the current download status.
     */
    private void handleDetailClick(double mx, double my) {
        TutorialEntry en = selectedEntry;
        int x = SIDEBAR_W + 24, y = HEADER_H;
        int h = height - HEADER_H - STATUS_H;
        int prevH = h / 3;
        // Повторяет вертикальную раскладку renderDetailContent
        int iy = y + prevH + 18 + 18 + 10 + 26 + 14;

        // The sum above is the preview third, then 18 for the title offset, 18 for the title, 10
        // for the underline, 26 for the tag row and 14 for the description label. Description
        // lines add 12 each, measured at the same wrap width renderDetailContent uses.
        if (en.description != null)
            iy += wrapText(en.description, width - SIDEBAR_W - 48).size() * 12;
        // A 10 gap, 14 for the file label, 12 for the file name, 14 for the path hint, 14 for the
        // optional size line and an 8 gap, matching renderDetailContent's steps.
        iy += 10 + 14 + 12 + 14 + (en.videoSizeBytes > 0 ? 14 : 0) + 8;

        ClientVideoDownloader.DownloadStatus dlSt = ClientVideoDownloader.getStatus(en.videoFile);
        boolean avail = en.videoAvailableOnServer;

        if (!avail) return; // нет файла — кнопки недоступны

        // Watch is 180 wide at the content x, reset cache is 100 wide starting 188 pixels in, and
        // download is 200 wide, all 32 tall.
        if (dlSt == ClientVideoDownloader.DownloadStatus.DONE) {
            // Смотреть
            if (mx>=x && mx<=x+180 && my>=iy && my<=iy+32) {
                Path cached = ClientVideoDownloader.getCachedPath(en.videoFile);
                // The player screen opens only when the downloader returns a cached path.
                if (cached != null) {
                    minecraft.setScreen(new VideoPlayerScreen(en, cached, this));
                }
            }
            // Сбросить кэш
            if (mx>=x+188 && mx<=x+288 && my>=iy && my<=iy+32) {
                ClientVideoDownloader.clearCache(en.videoFile);
            }
        } else if (dlSt == ClientVideoDownloader.DownloadStatus.IDLE) {
            // Скачать
            if (mx>=x && mx<=x+200 && my>=iy && my<=iy+32) {
                startDownload(en);
            }
        }
    }

    /**
     * Shared by Enter and by a second click on the selected card: opens the player for a finished
     * download, or starts one from IDLE when the server has the file; any other status does
     * nothing.
     */
    private void handleWatchOrDownload(TutorialEntry en) {
        ClientVideoDownloader.DownloadStatus st = ClientVideoDownloader.getStatus(en.videoFile);
        if (st == ClientVideoDownloader.DownloadStatus.DONE) {
            Path cached = ClientVideoDownloader.getCachedPath(en.videoFile);
            if (cached != null) minecraft.setScreen(new VideoPlayerScreen(en, cached, this));
        } else if (st == ClientVideoDownloader.DownloadStatus.IDLE && en.videoAvailableOnServer) {
            startDownload(en);
        }
    }

    /**
     * Progress is not tracked here because the card and detail panel read getProgress every frame;
     * success and failure are only logged.
     */
    private void startDownload(TutorialEntry en) {
        ClientVideoDownloader.download(
                en.videoFile,
                progress -> {}, // обновляем через статус
                path -> AlmeRex.LOGGER.info("[AlmeRex] Видео готово: {}", path),
                err -> AlmeRex.LOGGER.error("[AlmeRex] Ошибка загрузки: {}", err)
        );
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only wheel events over the sidebar column scroll, at 22 pixels per unit of dy; positive
        // dy scrolls toward the top.
        if (mx < SIDEBAR_W) {
            targetScroll = (float)(targetScroll - dy * 22);
            int listH = height - STATUS_H - sidebarCardListTop;
            // Clamped here as well as in renderCardList, so fast scrolling cannot build up a
            // target far beyond the list end.
            targetScroll = Math.max(0, Math.min(targetScroll, Math.max(0, filtered.size()*(CARD_H+CARD_GAP) - listH)));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While the search box has focus, every key is consumed, so H or Escape cannot close the
        // screen; Escape only drops focus and Backspace removes the last character.
        if (searchFocus) {
            if (key == GLFW.GLFW_KEY_BACKSPACE && !searchText.isEmpty()) {
                searchText = searchText.substring(0, searchText.length()-1);
                applyFilter(); return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) { searchFocus = false; return true; }
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_H) { onClose(); return true; }
        if (!filtered.isEmpty()) {
            // indexOf gives -1 when the selection is not in the filtered list, so Down selects
            // index 0 and Up clamps to 0.
            int idx = filtered.indexOf(selectedEntry);
            if (key == GLFW.GLFW_KEY_DOWN) { selectedEntry = filtered.get(Math.min(idx+1,filtered.size()-1)); panelAnim=0f; return true; }
            if (key == GLFW.GLFW_KEY_UP)   { selectedEntry = filtered.get(Math.max(idx-1,0)); panelAnim=0f; return true; }
            if (key == GLFW.GLFW_KEY_ENTER && selectedEntry!=null) { handleWatchOrDownload(selectedEntry); return true; }
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Only printable characters are accepted; codes below 32 are control characters and are
        // ignored.
        if (searchFocus && c >= 32) {
            searchText += c; applyFilter(); return true;
        }
        return false;
    }

    /**
     * Returning false means the game is not paused while the library is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
