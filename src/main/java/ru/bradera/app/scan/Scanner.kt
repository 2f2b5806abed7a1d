/*
 * Checks for Google Play Services, configures the ML Kit document scanner and asks it for an
 * IntentSender that starts a scan, delivering the result through callbacks. The caller launches
 * that sender and later passes the returned Intent to pagesFrom, which yields the page image URIs
 * or an empty list. Each failure path (no Play Services, a failed task, a thrown exception) ends
 * in onUnavailable, so the caller can fall back to another capture method.
 */
package ru.bradera.app.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

/**
 * Обёртка над сканером документов ML Kit.
 *
 * Работает только при наличии Google Play Services, поэтому перед запуском
 * проверяем [gmsAvailable], а при недоступности сканера вызываем запасной путь.
 */
object Scanner {

    private const val TAG = "PdfScan"

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status, such as missing,
     * disabled or needing an update, returns false.
     */
    fun gmsAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * photo = true selects base mode and false selects full mode. At most one page is returned,
     * gallery import is allowed, and pages come back only as JPEG images, which is what pagesFrom
     * reads.
     */
    private fun options(photo: Boolean): GmsDocumentScannerOptions =
        GmsDocumentScannerOptions.Builder()
            .setScannerMode(
                if (photo) GmsDocumentScannerOptions.SCANNER_MODE_BASE
                else GmsDocumentScannerOptions.SCANNER_MODE_FULL
            )
            .setGalleryImportAllowed(true)
            .setPageLimit(1)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .build()

    /** Запрашивает IntentSender сканера; при любой ошибке вызывает [onUnavailable]. */
    fun requestScanIntent(
        activity: Activity,
        photo: Boolean,
        onReady: (IntentSender) -> Unit,
        onUnavailable: () -> Unit
    ) {
        // The check runs before any ML Kit client is created, so devices without Play Services go
        // straight to the fallback.
        if (!gmsAvailable(activity)) {
            onUnavailable(); return
        }
        // The catch covers exceptions thrown synchronously while building the client or the task.
        // Asynchronous task errors arrive through the failure listener instead.
        try {
            GmsDocumentScanning.getClient(options(photo))
                .getStartScanIntent(activity)
                .addOnSuccessListener { onReady(it) }
                .addOnFailureListener {
                    Log.w(TAG, "Сканер ML Kit недоступен, уходим на системную камеру", it)
                    onUnavailable()
                }
        } catch (t: Exception) {
            Log.w(TAG, "Не удалось запросить сканер ML Kit", t)
            onUnavailable()
        }
    }

    /** Забираем отсканированные страницы из результата сканера. */
    fun pagesFrom(data: Intent?): List<Uri> =
        GmsDocumentScanningResult.fromActivityResultIntent(data)?.pages
            ?.map { it.imageUri }
            ?: emptyList()
}
