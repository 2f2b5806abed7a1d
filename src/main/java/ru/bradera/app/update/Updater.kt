package ru.bradera.app.update

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Проверка обновлений PDF.Scan.
 *
 * Берёт метаданные latest
 *   {"versionCode":..,"versionName":..,"apk":"<url>","size":..}
 * с [LATEST_URL] и сверяет versionCode с версией приложения.
 */
object Updater {

    private const val TAG = "PdfScanUpdate"

    /** Текущий versionCode приложения. */
    private const val CURRENT_VERSION_CODE = 13

    /** Адрес метаданных latest для PDF.Scan. */
    val LATEST_URL: String = "https://download.bradera.example/api/latest?pkg=ru.bradera.app"

    /** Метаданные последней версии (формат {versionCode,versionName,apk,size}). */
    data class Latest(val versionCode: Int, val versionName: String, val apkUrl: String, val size: Long)

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Есть ли на каталоге более свежий apk? null = обновляться не на что/не вышло. */
    fun fetchNewer(): Latest? {
        /**
         * execute() blocks for up to the timeouts, so call this off the main thread.
         */
        return try {
            // The Java system property ru.bradera.app.latestUrl points the check at another server.
            val req = Request.Builder().url(System.getProperty("ru.bradera.app.latestUrl", LATEST_URL)).header("User-Agent", "PdfScanApp/Android").build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) { Log.w(TAG, "latest HTTP ${resp.code}"); return null }
                val body = resp.body?.string() ?: return null
                val j = JSONObject(body)
                // A missing versionCode throws and ends as null; the "page" field stands in when
                // "apk" is blank, and size defaults to 0.
                val latest = Latest(
                    versionCode = j.getInt("versionCode"),
                    versionName = j.optString("versionName", ""),
                    apkUrl = j.optString("apk").ifBlank { j.optString("page") },
                    size = j.optLong("size", 0L),
                )
                // Only a strictly higher versionCode counts: server 14 against 13 is returned, 13
                // gives null. A blank link gives null even when newer.
                if (latest.apkUrl.isBlank()) null
                else if (latest.versionCode > CURRENT_VERSION_CODE) latest else null
            }
        } catch (e: Exception) {
            // Network, HTTP-body and JSON failures all return null, just like "no update".
            Log.w(TAG, "update check failed: $e"); null
        }
    }

}
