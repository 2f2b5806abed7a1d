/*
 * Checks for a newer app build in the background, offers it through the onOffer callback, then
 * downloads the APK with DownloadManager and opens it in the system installer. checkAndOffer runs
 * Updater.fetchNewer on a worker thread and handles the result on the UI thread. start takes the
 * offered release and either downloads it at once or first opens the unknown-sources setting,
 * keeping the release in pending until that screen returns. The completion broadcast is matched
 * against downloadId, the receiver is dropped, and the file saved under APK_NAME is installed;
 * release unregisters the receiver if it is still registered.
 */
package ru.bradera.app.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

class UpdateController(
    private val activity: ComponentActivity,
    private val onOffer: (Updater.Latest) -> Unit,
) {

    /**
     * Set once a newer release has been offered, after which automatic checks stop for this
     * instance while forced checks still run.
     */
    private var offered = false
    /**
     * elapsedRealtime of the last check that passed the guards; with a last check at 100_000 ms, a
     * call at 120_000 ms gives 20_000 < 30_000, so an automatic check returns early.
     */
    private var lastCheckElapsed = 0L
    /**
     * Id of the current DownloadManager job, -1 until one is enqueued; the receiver ignores
     * completions carrying any other id.
     */
    private var downloadId = -1L
    /**
     * Release parked while the user grants the install permission, read back when the settings
     * screen returns.
     */
    private var pending: Updater.Latest? = null
    /**
     * Keeps registration and unregistration from being done twice.
     */
    private var receiverRegistered = false

    /**
     * Created at construction because AndroidX requires result launchers to be registered before
     * the activity is started. When settings returns, the download resumes only if the permission
     * is now granted.
     */
    private val installPermLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val p = pending ?: return@registerForActivityResult
        if (canInstallUnknown()) download(p)
        else toast("Без разрешения на установку обновление не поставится")
    }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Completions of unrelated downloads are skipped; the first matching one unregisters
            // the receiver before the status is checked.
            if (id != downloadId) return
            unregisterReceiver()
            if (downloadSucceeded(id)) installApk() else toast("Не удалось скачать обновление")
        }
    }

    /**
     * Проверяет обновления в фоне и, если найдено, передаёт его в [onOffer].
     *
     * Два режима:
     * - автоматический (по умолчанию): раз за сессию ([offered]) и не чаще
     *   [THROTTLE_MS].
     * - принудительный ([force] = true): без этих ограничений и с сообщением,
     *   если уже установлена последняя версия.
     */
    fun checkAndOffer(force: Boolean = false) {
        // A forced check bypasses both the once-per-instance guard and the throttle.
        if (offered && !force) return
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastCheckElapsed < THROTTLE_MS) return
        lastCheckElapsed = SystemClock.elapsedRealtime()

        // The network call stays off the main thread, and its result is dropped if the activity is
        // finishing or destroyed by the time it arrives.
        thread {
            val latest = Updater.fetchNewer()
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                // A null result means nothing newer was found; only a forced check tells the user
                // so.
                if (latest == null) {
                    if (force) toast("Установлена последняя версия")
                    return@runOnUiThread
                }
                offered = true
                onOffer(latest)
            }
        }
    }

    fun start(latest: Updater.Latest) {
        // Without the install permission, the launcher callback carries the flow on from pending.
        if (!canInstallUnknown()) {
            pending = latest
            requestInstallPermission()
            return
        }
        download(latest)
    }

    /**
     * Before Android 8.0 there is no per-app install permission, so it counts as granted.
     */
    private fun canInstallUnknown(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
        else activity.packageManager.canRequestPackageInstalls()

    private fun requestInstallPermission() {
        toast("Разрешите установку из этого приложения и вернитесь назад")
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
        )
        // If the package-specific settings intent cannot be launched, the general unknown-sources
        // screen is opened instead.
        try {
            installPermLauncher.launch(intent)
        } catch (e: Exception) {
            installPermLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
    }

    private fun download(latest: Updater.Latest) {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Removes an earlier APK so that the fixed name read by installApk belongs to this
        // download.
        File(dir, APK_NAME).delete()
        val req = DownloadManager.Request(Uri.parse(latest.apkUrl))
            .setTitle("PDF Сканер")
            .setDescription("Загрузка версии ${latest.versionName}")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, APK_NAME)
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Registered before enqueue so that an early completion is not missed.
        registerReceiver()
        downloadId = dm.enqueue(req)
        toast("Загрузка обновления начата")
    }

    /** Проверяет статус загрузки через DownloadManager (а не только факт broadcast). */
    private fun downloadSucceeded(id: Long): Boolean {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A query with no row counts as success, and installApk then still checks that the file
        // exists; any status other than successful, such as failed, returns false.
        dm.query(DownloadManager.Query().setFilterById(id)).use { c ->
            if (c == null || !c.moveToFirst()) return true
            val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                Log.w(TAG, "download status=$status")
                return false
            }
            return true
        }
    }

    private fun installApk() {
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME)
        if (!file.exists()) {
            toast("Не удалось скачать обновление")
            return
        }
        // The APK is exposed as a content URI under the package's fileprovider authority, and the
        // flag below grants the installer read access to it.
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "install intent failed: $e")
            toast("Не удалось запустить установку")
        }
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        // Exported because the completion broadcast comes from the system download service, not
        // from this app.
        ContextCompat.registerReceiver(
            activity,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
        receiverRegistered = true
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        // Unregister failures are ignored, and the flag is cleared either way.
        try {
            activity.unregisterReceiver(downloadReceiver)
        } catch (_: Exception) {
        }
        receiverRegistered = false
    }

    private fun toast(text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    /** Снимает регистрацию receiver загрузки, если он зарегистрирован. */
    fun release() = unregisterReceiver()

    private companion object {
        const val TAG = "PdfScanUpdate"
        const val APK_NAME = "pdfscan-update.apk"
        /** Минимальный интервал между автопроверками (мс). */
        const val THROTTLE_MS = 30_000L
    }
}
