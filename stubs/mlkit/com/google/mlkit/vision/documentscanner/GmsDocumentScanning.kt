/*
 * STAND-IN for Google ML Kit's document scanner (com.google.android.gms:play-services-mlkit-document-scanner),
 * which no registry here serves and which runs inside Google Play Services on a device. Only the members
 * that ru.bradera.app.scan.Scanner calls. The client's IntentSender starts the scanner's screen
 * (ACTION_SCAN, the options as extras); that screen answers with the scanned page images as the result
 * intent's ClipData, which GmsDocumentScanningResult reads back.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor(
    val scannerMode: Int, val galleryImportAllowed: Boolean, val pageLimit: Int, val resultFormats: Int,
) {
    class Builder {
        private var mode = SCANNER_MODE_FULL
        private var gallery = false
        private var limit = 0
        private var formats = RESULT_FORMAT_JPEG
        fun setScannerMode(mode: Int) = apply { this.mode = mode }
        fun setGalleryImportAllowed(allowed: Boolean) = apply { gallery = allowed }
        fun setPageLimit(limit: Int) = apply { this.limit = limit }
        fun setResultFormats(format: Int) = apply { formats = format }
        fun build() = GmsDocumentScannerOptions(mode, gallery, limit, formats)
    }

    companion object {
        const val SCANNER_MODE_FULL = 1
        const val SCANNER_MODE_BASE = 3
        const val RESULT_FORMAT_JPEG = 101
    }
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val intent = Intent(ACTION_SCAN)
            .putExtra("scannerMode", options.scannerMode)
            .putExtra("galleryImportAllowed", options.galleryImportAllowed)
            .putExtra("pageLimit", options.pageLimit)
            .putExtra("resultFormats", options.resultFormats)
        return Tasks.forResult(
            PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender
        )
    }

    companion object {
        const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"
    }
}

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>) {
    class Page(val imageUri: Uri)

    companion object {
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            val clip = intent?.clipData ?: return null
            return GmsDocumentScanningResult(List(clip.itemCount) { Page(clip.getItemAt(it).uri) })
        }
    }
}
