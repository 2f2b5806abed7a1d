/*
 * Builds a PDF from saved page photos. Each page is decoded with its longer side capped by the
 * quality DPI times the long side of A4, oriented by EXIF and its own rotation, and saved as a
 * temporary JPEG in workDir. The page is then laid out as a PdfPage, and the list of pages is
 * passed to PdfWriter.write. The JPEGs recorded in the layout are deleted on every exit, and
 * target is deleted if the build throws.
 */
package ru.bradera.app.pdf

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import kotlin.math.min
import ru.bradera.app.Prefs
import ru.bradera.app.data.PageSession
import ru.bradera.app.scan.Images

/**
 * Сборка PDF из сохраненных страниц.
 */
object PdfBuilder {

    private const val TAG = "PdfScan"
    private const val PT_PER_INCH = 72f
    const val A4_LONG_INCHES = 11.7f   // длинная сторона A4
    private const val A4_WIDTH_PT = 595f
    private const val A4_HEIGHT_PT = 842f

    /**
     * @return true - PDF записан.
     */
    fun build(
        pages: List<PageSession.Page>,
        prefs: Prefs,
        workDir: File,
        target: File,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Boolean {
        if (pages.isEmpty()) return false
        val quality = prefs.quality
        // At 300 dpi the cap is 300 × 11.7 = 3510 px on the longer side.
        val maxSidePx = (quality.dpi * A4_LONG_INCHES).toInt()
        workDir.mkdirs()

        val layout = ArrayList<PdfPage>(pages.size)
        try {
            pages.forEachIndexed { i, page ->
                val done = i + 1
                // Progress is reported before a page is processed, so the first call is (1,
                // total), and skipped pages still advance the count.
                onProgress(done, pages.size)

                val decoded = Images.decodeScaled(page.file, maxSidePx)
                if (decoded == null) {
                    // Страница битая - пропускаем, а не роняем сборку
                    Log.w(TAG, "Страница $done не читается, пропускаем")
                    return@forEachIndexed
                }
                val oriented = Images.applyExif(page.file, decoded)
                val rotated = Images.rotate(oriented, page.rotation)
                // Временный файл называется по позиции страницы
                val jpeg = File(workDir, "pdf-%03d.jpg".format(i))
                Images.writeJpeg(rotated, jpeg, quality.jpeg)
                layout += layout(jpeg, rotated.width, rotated.height, quality.dpi, prefs.pageSize)
                // Only the bitmap's dimensions are kept in the layout, so it can be freed as soon
                // as the JPEG is written.
                rotated.recycle()
            }
            if (layout.isEmpty()) return false
            PdfWriter.write(target, layout)
            // Success means that target has a nonzero length after writing.
            return target.length() > 0
        } catch (e: Exception) {
            Log.e(TAG, "Не удалось собрать PDF", e)
            target.delete()
            return false
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "Не хватило памяти на сборку PDF", e)
            target.delete()
            return false
        } finally {
            // Удаляем временные JPEG
            layout.forEach { it.jpeg.delete() }
        }
    }

    private fun layout(jpeg: File, widthPx: Int, heightPx: Int, dpi: Int, pageSize: Prefs.PageSize): PdfPage {
        // This converts pixels to points, for example 2480 px at 300 dpi gives 2480 × 72 / 300 =
        // 595.2 pt.
        val naturalW = widthPx * PT_PER_INCH / dpi
        val naturalH = heightPx * PT_PER_INCH / dpi
        if (pageSize == Prefs.PageSize.FIT) {
            return PdfPage(jpeg, widthPx, heightPx, naturalW, naturalH, 0f, 0f, naturalW, naturalH)
        }
        // A4, альбомная страница - если фото шире, чем выше
        val landscape = widthPx > heightPx
        val pageW = if (landscape) A4_HEIGHT_PT else A4_WIDTH_PT
        val pageH = if (landscape) A4_WIDTH_PT else A4_HEIGHT_PT
        // The image is scaled up or down to fit both sides of the page, then centred. For example,
        // 3000×2000 px at 300 dpi is 720×480 pt on an 842×595 page, so scale = min(1.169, 1.240) =
        // 1.169, the image is drawn at 842×561.3 pt, and the top offset is about 16.8 pt.
        val scale = min(pageW / naturalW, pageH / naturalH)
        val drawW = naturalW * scale
        val drawH = naturalH * scale
        return PdfPage(
            jpeg = jpeg,
            imageWidthPx = widthPx,
            imageHeightPx = heightPx,
            pageWidthPt = pageW,
            pageHeightPt = pageH,
            drawXPt = (pageW - drawW) / 2f,
            drawYPt = (pageH - drawH) / 2f,
            drawWidthPt = drawW,
            drawHeightPt = drawH,
        )
    }
}
