/*
 * Turns a captured file or picked content into bitmaps through scaled decoding, rotation by EXIF
 * and by a given angle, a grayscale contrast filter, JPEG output and small previews. Functions
 * that return a new bitmap recycle the one they received, so callers must keep only the returned
 * value. thumbnail chains decodeScaled, applyExif and rotate in that order and turns any failure
 * into null.
 */
package ru.bradera.app.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import ru.bradera.app.Prefs

/**
 * Декодирование, поворот, фильтры и запись снимков.
 */
object Images {

    /**
     * Декодирует файл с уменьшением по степеням двойки и дотягивает до [maxSide] по большей
     * стороне. Null, если файл не декодируется.
     */
    fun decodeScaled(file: File, maxSide: Int): Bitmap? {
        // Reads only the header; a file that cannot be decoded leaves the sizes at zero or below.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Doubles the sample size until both sides fit in twice maxSide: 4000x3000 with maxSide
        // 1000 gives sample 2 and a 2000x1500 decode, which is then scaled by 0.5 to 1000x750.
        var sample = 1
        while (
            bounds.outWidth / sample > maxSide * 2 ||
            bounds.outHeight / sample > maxSide * 2
        ) {
            sample *= 2
        }

        val raw = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        val longSide = maxOf(raw.width, raw.height)
        if (longSide <= maxSide) return raw

        val scale = maxSide.toFloat() / longSide
        val scaled = Bitmap.createScaledBitmap(
            raw,
            (raw.width * scale).toInt().coerceAtLeast(1),
            (raw.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        // createScaledBitmap may return the same instance, which must not be recycled.
        if (scaled !== raw) raw.recycle()
        return scaled
    }

    /** Поворачивает снимок по тегу ориентации EXIF. */
    fun applyExif(file: File, bitmap: Bitmap): Bitmap {
        // Unreadable EXIF counts as normal orientation.
        val orientation = try {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }

        // Mirrored and transposed orientations fall into else and leave the bitmap unchanged.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> return bitmap
        }
        return rotate(bitmap, degrees)
    }

    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Rotating by 90 or 270 swaps the width and height of the result.
        if (degrees % 360 == 0) return bitmap
        val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply {
            postRotate(degrees.toFloat())
        }, true)
        if (turned !== bitmap) bitmap.recycle()
        return turned
    }

    /**
     * Для всех фильтров, кроме COLOR, убирает цвет и поднимает контраст (у DOC сильнее).
     */
    fun applyFilter(bitmap: Bitmap, filter: Prefs.Filter): Bitmap {
        if (filter == Prefs.Filter.COLOR) return bitmap

        // Saturation 0 gives gray; postConcat applies the contrast matrix after it.
        val saturation = ColorMatrix().apply { setSaturation(0f) }
        val contrast = if (filter == Prefs.Filter.DOC) 1.75f else 1.25f
        // The offset keeps middle gray fixed: for DOC, contrast 1.75 gives an offset of about
        // -95.6, so a channel value of 200 becomes about 254 and 60 becomes about 9.
        val offset = (-0.5f * contrast + 0.5f) * 255f
        saturation.postConcat(
            ColorMatrix(
                floatArrayOf(
                    contrast, 0f, 0f, 0f, offset,
                    0f, contrast, 0f, 0f, offset,
                    0f, 0f, contrast, 0f, offset,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )

        val filtered = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(filtered).drawBitmap(
            bitmap,
            0f,
            0f,
            Paint(Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(saturation)
            },
        )
        // The input is recycled whenever a filter is applied.
        bitmap.recycle()
        return filtered
    }

    fun writeJpeg(bitmap: Bitmap, target: File, quality: Int) {
        FileOutputStream(target).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
        }
    }

    /**
     * Копирует содержимое [uri] в [target]. False, если поток не открылся, копия пустая или
     * случилась ошибка; при ошибке файл удаляется.
     */
    fun copyUriToFile(context: Context, uri: Uri, target: File): Boolean =
        try {
            // A null stream gives null and so false; only an exception deletes target, while an
            // empty copy just returns false.
            val copied = context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use(input::copyTo)
            }
            copied != null && target.length() > 0L
        } catch (_: Exception) {
            target.delete()
            false
        }

    /** Миниатюра с учётом EXIF и поворота [rotation]; null при любой ошибке. */
    fun thumbnail(file: File, rotation: Int, maxSide: Int): Bitmap? =
        try {
            // The given rotation is applied on top of the EXIF correction.
            decodeScaled(file, maxSide)
                ?.let { applyExif(file, it) }
                ?.let { rotate(it, rotation) }
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            null
        }
}
