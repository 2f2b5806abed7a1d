package ru.bradera.app.data

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * Миниатюры PDF-файлов для списка файлов.
 *
 * Результат кэшируется и переиспользуется при повторном запросе.
 * Ключ кэша - это путь файла вместе с его датой изменения и размером:
 * правка или замена файла меняют ключ.
 */
object Thumbs {

    /** @param thumb null - не удалось прочитать файл или в нём нет страниц. */
    data class Info(val pageCount: Int, val thumb: Bitmap?)

    private const val TAG = "PdfScan"
    private val cache = ConcurrentHashMap<String, Info>()

    /**
     * @param maxSide нужный размер стороны миниатюры. Для ключа не используется.
     */
    fun load(pdf: File, maxSide: Int): Info {
        val key = key(pdf)
        // maxSide is not in the key, so a cached thumbnail keeps the size from the first request
        // for this file version.
        cache[key]?.let { return it }
        val info = render(pdf, maxSide)
        // Failures are cached as Info(0, null) too, so a broken file is not reread until its date
        // or size changes.
        cache[key] = info
        return info
    }

    /** Сбросить все записи кэша для этого файла. */
    fun forget(pdf: File) {
        // The trailing "|" keeps paths that only begin with this one, such as a.pdf.bak, from
        // being dropped.
        val prefix = pdf.absolutePath + "|"
        cache.keys.removeAll { it.startsWith(prefix) }
    }

    private fun key(pdf: File): String =
        pdf.absolutePath + "|" + pdf.lastModified() + "|" + pdf.length()

    private fun render(pdf: File, maxSide: Int): Info {
        var descriptor: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        return try {
            descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(descriptor)
            val count = renderer.pageCount
            Info(count, if (count > 0) renderFirstPage(renderer, maxSide) else null)
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось прочитать PDF ${pdf.name}", e)
            Info(0, null)
        } catch (e: OutOfMemoryError) {
            Info(0, null)
        } finally {
            try {
                renderer?.close()
            } catch (_: Exception) {
            }
            try {
                descriptor?.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun renderFirstPage(renderer: PdfRenderer, maxSide: Int): Bitmap {
        val page = renderer.openPage(0)
        try {
            // This only shrinks and never enlarges, and coerceAtLeast(1) avoids dividing by zero.
            // A 612×792 pt page at maxSide 200 gives scale ≈0.2525, so the bitmap is 154×200.
            val scale = min(1f, maxSide.toFloat() / maxOf(page.width, page.height).coerceAtLeast(1))
            val width = (page.width * scale).toInt().coerceAtLeast(1)
            val height = (page.height * scale).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(0xFFFFFFFF.toInt()) // белый фон под страницей
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            return bmp
        } finally {
            // PdfRenderer allows one open page at a time, so the page is closed even if rendering
            // throws.
            page.close()
        }
    }
}
