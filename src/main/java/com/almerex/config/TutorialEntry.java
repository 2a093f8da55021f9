package com.almerex.config;

/**
 * DTO — описание одного урока.
 */
public class TutorialEntry {

    /** Уникальный идентификатор */
    public String id;

    /** Отображаемый заголовок */
    public String title;

    /** Описание урока */
    public String description;

    /** Имя видеофайла на сервере */
    public String videoFile;

    /** Категория урока */
    public String category;

    /** Имя файла миниатюры */
    public String thumbnailFile;

    /** Порядок сортировки */
    public int order = 0;

    /** Текстовое содержимое урока */
    public String textContent;

    // ───── Состояние видео на сервере, приходит клиенту в списке уроков ─────

    /** Есть ли видеофайл на сервере */
    public transient boolean videoAvailableOnServer = false;

    /** Размер видеофайла в байтах */
    public transient long videoSizeBytes = 0;

    /** Конструктор по умолчанию */
    public TutorialEntry() {}

    /**
     * Null thumbnailFile becomes "", and textContent always starts as "".
     */
    public TutorialEntry(String id, String title, String description,
                         String videoFile, String category, String thumbnailFile, int order) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.videoFile = videoFile;
        this.category = category;
        // An empty string keeps the list codec from writing a null thumbnail.
        this.thumbnailFile = thumbnailFile != null ? thumbnailFile : "";
        this.order = order;
        this.textContent = "";
    }

    /**
     * Same as the seven-argument form, plus text content; null text becomes "".
     */
    public TutorialEntry(String id, String title, String description,
                         String videoFile, String category, String thumbnailFile,
                         int order, String textContent) {
        this(id, title, description, videoFile, category, thumbnailFile, order);
        this.textContent = textContent != null ? textContent : "";
    }
}
