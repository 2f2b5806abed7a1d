/*
 * Wraps the private "settings" SharedPreferences as typed properties. Each enum setting is stored
 * as its key string and read back through that enum's of(), which turns a missing or unknown key
 * into a fixed default, so a bad stored value never throws. Setters use apply(), so the write to
 * disk happens in the background and is not awaited.
 */
package ru.bradera.app

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    enum class PageSize(val key: String, val title: String) {
        A4("a4", "A4"),
        FIT("fit", "По размеру фото");
        // A null or unmatched key yields A4.
        companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: A4 }
    }
    /** dpi — разрешение, jpeg — качество сжатия JPEG */
    enum class Quality(val key: String, val title: String, val dpi: Int, val jpeg: Int) {
        /**
         * Larger dpi and jpeg values mean sharper output and bigger files; NORMAL (200 dpi, 80) is
         * the fallback.
         */
        HIGH("high", "Высокое", 300, 90),
        NORMAL("normal", "Обычное", 200, 80),
        SMALL("small", "Компактное", 150, 65);
        companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: NORMAL }
    }
    enum class Filter(val key: String, val title: String) {
        COLOR("color", "Цветной"),
        GRAY("gray", "Ч-Б"),
        DOC("doc", "Документ");
        /**
         * Unknown keys fall back to DOC.
         */
        companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: DOC }
    }

    var pageSize: PageSize
        get() = PageSize.of(sp.getString("page_size", null))
        set(v) = sp.edit().putString("page_size", v.key).apply()

    var quality: Quality
        get() = Quality.of(sp.getString("quality", null))
        set(v) = sp.edit().putString("quality", v.key).apply()

    /**
     * Defaults to true until the user turns it off.
     */
    var toDownloads: Boolean
        get() = sp.getBoolean("to_downloads", true)
        set(v) = sp.edit().putBoolean("to_downloads", v).apply()

    /**
     * This falls back to DOC, while photoFilter stores under its own key and defaults to COLOR.
     */
    var filter: Filter
        get() = Filter.of(sp.getString("filter", null))
        set(v) = sp.edit().putString("filter", v.key).apply()

    /** Фильтр для фото: цветной по умолчанию */
    var photoFilter: Filter
        get() = sp.getString("photo_filter", null)?.let { Filter.of(it) } ?: Filter.COLOR
        set(v) = sp.edit().putString("photo_filter", v.key).apply()
}
