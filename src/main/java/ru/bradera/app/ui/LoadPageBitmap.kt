/*
 * Returns null only when decoding fails; the later steps take the decoded bitmap and their result
 * is returned directly.
 */
package ru.bradera.app.ui

// Декодирует страницу в уменьшенном виде и применяет EXIF-ориентацию и поворот страницы
internal suspend fun loadPageBitmap(
    page: ru.bradera.app.data.PageSession.Page
): android.graphics.Bitmap? {
    val bm =
        ru.bradera.app.scan.Images
            .decodeScaled(
                page.file,
                1400
            )
            ?: return null
    val oriented =
        ru.bradera.app.scan.Images
            .applyExif(
                page.file,
                bm
            )
    // Page rotation comes after EXIF, so it turns the already upright image.
    return ru.bradera.app.scan.Images
        .rotate(
            oriented,
            page.rotation
        )
}
