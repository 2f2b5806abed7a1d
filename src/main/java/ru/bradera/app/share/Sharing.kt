/*
 * Exposes a finished PDF to other apps, either by opening it in a viewer or by sending it through
 * a chooser. Both paths turn the file into a content URI through FileProvider, grant read access
 * to that URI and launch through start, which returns false when no app can handle the intent.
 */
package ru.bradera.app.share

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Отдача готового PDF: «Открыть» и «Отправить».
 *
 * Файл раздаётся через FileProvider с разрешением на чтение.
 */
object Sharing {

    /**
     * The authority is the package name plus ".fileprovider". getUriForFile throws
     * IllegalArgumentException for a file outside the provider's configured paths, and that
     * exception is not caught here.
     */
    private fun uriOf(context: Context, pdf: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", pdf)

    /** Системная отправка через выбор приложения. */
    fun share(context: Context, pdf: File): Boolean {
        val uri = uriOf(context, pdf)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The subject is the file name without its extension, so "report.pdf" becomes
            // "report".
            putExtra(Intent.EXTRA_SUBJECT, pdf.nameWithoutExtension)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The URI is also placed in ClipData because the read-grant flag covers URIs in data
            // and ClipData, not a bare EXTRA_STREAM.
            clipData = ClipData.newRawUri(pdf.name, uri)
        }
        return start(context, Intent.createChooser(intent, "Отправить документ"))
    }

    /** Открыть во внешнем просмотрщике PDF, если он есть в системе. */
    fun view(context: Context, pdf: File): Boolean {
        val uri = uriOf(context, pdf)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            clipData = ClipData.newRawUri(pdf.name, uri)
        }
        return start(context, intent)
    }

    /**
     * NEW_TASK lets a non-Activity context start the intent. Only ActivityNotFoundException is
     * caught, and a false result means no app handles it.
     */
    private fun start(context: Context, intent: Intent): Boolean = try {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent); true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
