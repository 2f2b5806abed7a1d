/*
 * Copies a finished PDF into Downloads/«PDF Сканер». saveToDownloads adds a .pdf suffix if needed
 * and then picks a path by SDK level. On Android 10+ it inserts a pending MediaStore row, streams
 * the bytes and then clears the pending flag. On older versions it writes the file directly and
 * asks the media scanner to index it. Callers use needsPermission and permission to request write
 * access first, which is only needed before Android 10. Every failure surfaces as a false result
 * rather than an exception.
 */
package ru.bradera.app.data

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import java.io.File

/**
 * Сохранение готового PDF в общую папку «Загрузки».
 * Android 10+ — MediaStore (без разрешений); Android 9- — прямая запись в
 * Download с запросом WRITE_EXTERNAL_STORAGE.
 */
object MediaSaver {

    const val FOLDER = "PDF Сканер"

    /**
     * Always false on Android 10+, since MediaStore inserts need no grant.
     */
    fun needsPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED

    val permission get() = Manifest.permission.WRITE_EXTERNAL_STORAGE

    /** Копирует [pdf] в Downloads/«PDF Сканер»/[displayName]. true — получилось. */
    fun saveToDownloads(context: Context, pdf: File, displayName: String): Boolean {
        return try {
            // "Скан" becomes "Скан.pdf"; "a.PDF" is kept as is because the check ignores case.
            val fileName = if (displayName.endsWith(".pdf", true)) displayName else "$displayName.pdf"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveScoped(context, pdf, fileName)
            } else {
                saveLegacy(context, pdf, fileName)
            }
        } catch (_: Exception) {
            // Any exception from either path, such as an I/O error during the copy, ends up as
            // false here.
            false
        }
    }

    private fun saveScoped(context: Context, pdf: File, fileName: String): Boolean {
        val resolver = context.contentResolver
        var values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            // The path is relative to shared storage, so the file lands in Download/PDF Сканер.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER")
            // A pending row stays hidden from other apps until IS_PENDING is reset to 0 after the
            // copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return false
        // A failed copy deletes the pending entry, so no hidden half-written row is left behind.
        val copied = try {
            // A null output stream makes copied false, and the row is then removed like any other
            // failed copy.
            resolver.openOutputStream(uri)?.use { out ->
                pdf.inputStream().use { it.copyTo(out) }
            } != null
        } catch (_: Exception) {
            false
        }
        if (!copied) {
            resolver.delete(uri, null, null)
            return false
        }
        // Clearing IS_PENDING publishes the file; the update's row count is not checked.
        values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        resolver.update(uri, values, null, null)
        return true
    }

    @Suppress("DEPRECATION")
    private fun saveLegacy(context: Context, pdf: File, fileName: String): Boolean {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            FOLDER
        )
        // Returns false only when the folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return false
        val target = File(dir, fileName)
        // An existing file with the same name is overwritten.
        pdf.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        // The scan runs without waiting, so true is returned before the file is indexed.
        MediaScannerConnection.scanFile(
            context, arrayOf(target.absolutePath), arrayOf("application/pdf"), null
        )
        return true
    }
}
