/*
 * Hosts the Compose UI and bridges it to platform activities: the scanner, the camera, the photo
 * picker, permission requests, viewing, sharing and updates. onCreate builds the AppState and
 * UpdateController and hands AppRoot callbacks that end in the private methods below. Scans,
 * photos and picked images flow into state.session, and the app then moves to the pages or crop
 * screen. Writing to Downloads goes through withDownloadsPermission, which parks its callback
 * until the permission result returns.
 */
package ru.bradera.app

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.io.File
import ru.bradera.app.data.DocStore
import ru.bradera.app.data.MediaSaver
import ru.bradera.app.data.PageSession
import ru.bradera.app.scan.CameraCapture
import ru.bradera.app.scan.Scanner
import ru.bradera.app.share.Sharing
import ru.bradera.app.ui.AppState
import ru.bradera.app.ui.PdfscanTheme
import ru.bradera.app.ui.Screen
import ru.bradera.app.update.UpdateController
import ru.bradera.app.update.Updater

/**
 * Точка входа приложения: Compose UI поверх системного сканера.
 * Состояние — в [state]; здесь — только мост к платформе:
 * запуск системного сканера/камеры/галереи и вызовы шаринга.
 */
class MainActivity : ComponentActivity() {

    /**
     * Lateinit because AppState needs applicationContext and lifecycleScope, which are only used
     * from onCreate onward; the launcher callbacks depend on it being set.
     */
    private lateinit var state: AppState
    private lateinit var updates: UpdateController
    /**
     * Compose state, so when UpdateController's callback sets it, AppRoot recomposes; null means
     * no update offer is shown.
     */
    private var updateOffer by mutableStateOf<Updater.Latest?>(null)

    /** Куда камера снимает кадр: ждёт результата, чтобы стать страницей. */
    private var pendingPhoto: File? = null
    /**
     * Carries forPhoto across the camera round trip so the crop screen opens in the same mode.
     */
    private var photoMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = AppState(applicationContext, lifecycleScope)
        updates = UpdateController(this) { updateOffer = it }
        enableEdgeToEdge()
        setContent {
            PdfscanTheme {
                // onUpdateInstall reads the offer and clears it before starting, so the offer
                // closes even while the install runs.
                AppRoot(
                    state = state,
                    onScan = { startScan(forPhoto = false) },
                    onCamera = { startScan(forPhoto = true) },
                    onPickFromGallery = { galleryLauncher.launch(imageOnlyRequest()) },
                    onSave = ::saveSession,
                    onView = ::openDoc,
                    onShare = ::shareDoc,
                    onCopyToDownloads = ::copyDocToDownloads,
                    onCheckUpdate = { updates.checkAndOffer(force = true) },
                    updateOffer = updateOffer,
                    onUpdateLater = { updateOffer = null },
                    onUpdateInstall = {
                        val latest = updateOffer
                        updateOffer = null
                        if (latest != null) updates.start(latest)
                    },
                )
            }
        }
    }

    // Автоматическая (не ручная) проверка обновлений при каждом возвращении.
    override fun onResume() {
        super.onResume()
        // The manual check from the UI passes force = true; resume passes false.
        updates.checkAndOffer(force = false)
    }

    override fun onDestroy() {
        // Released before super.onDestroy, while the activity is still valid.
        updates.release()
        super.onDestroy()
    }

    // --- Сканирование ---------------------------------------------------

    /**
     * Сначала системный сканер; если его нет — камера.
     * Лимит страниц проверяется до запуска.
     */
    private fun startScan(forPhoto: Boolean) {
        // Checked before launching so no external scanner opens when no page could be added.
        if (state.session.isFull) {
            state.say("Достигнут предел в 30 страниц")
            return
        }
        Scanner.requestScanIntent(
            activity = this,
            photo = forPhoto,
            onReady = { sender ->
                scanLauncher.launch(IntentSenderRequest.Builder(sender).build())
            },
            onUnavailable = { startCamera(forPhoto) },
        )
    }

    private fun startCamera(forPhoto: Boolean) {
        // Repeated because startCamera is also reached through the onUnavailable fallback.
        if (state.session.isFull) {
            state.say("Достигнут предел в 30 страниц")
            return
        }
        if (!CameraCapture.available(this)) {
            state.say("На устройстве нет приложения камеры")
            return
        }
        // The target file is created before launch and remembered, so cameraLauncher can adopt it
        // or delete it.
        val file = state.session.newFile()
        pendingPhoto = file
        photoMode = forPhoto
        // If building the URI or launching throws, the reservation is undone so no empty file is
        // left behind.
        try {
            cameraLauncher.launch(CameraCapture.uriFor(this, file))
        } catch (e: Exception) {
            pendingPhoto = null
            file.delete()
            state.say("Не удалось открыть камеру")
        }
    }

    /**
     * The launchers are field initializers, so they are registered while the activity is
     * constructed, before it starts, as registerForActivityResult requires.
     */
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        addPages(Scanner.pagesFrom(result.data))
    }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        val file = pendingPhoto ?: return@registerForActivityResult
        pendingPhoto = null
        // The new page is taken to be the last one, and the crop screen opens on that index; a
        // failed capture or refused page deletes the file.
        if (saved && state.session.addExisting(file)) {
            val index = state.session.pages.lastIndex
            state.go(Screen.Crop(index, photoMode))
        } else {
            file.delete()
        }
    }

    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(PageSession.MAX_PAGES)
    ) { uris -> addPages(uris) }

    private fun imageOnlyRequest() = PickVisualMediaRequest.Builder()
        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
        .build()

    private fun addPages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // For example, with 28 pages, a 30-page limit and 4 images picked, 2 are added and 2
        // rejected; the app opens Pages and reports 2.
        var added = 0
        var rejected = 0
        for (uri in uris) {
            if (state.session.isFull || !state.session.addFromUri(uri)) {
                rejected++
            } else {
                added++
            }
        }
        if (added > 0) state.go(Screen.Pages)
        if (rejected > 0) state.say("Не добавлено страниц: $rejected")
    }

    // --- Запись в Загрузки (только по явному тумблеру) ------------------

    /** Запрашивает разрешение на запись, только если [MediaSaver] считает его нужным. */
    private fun withDownloadsPermission(action: (Boolean) -> Unit) {
        if (!MediaSaver.needsPermission(this)) {
            action(true)
            return
        }
        // Held until the permission result arrives, then cleared so it runs once.
        afterStoragePermission = action
        storagePermLauncher.launch(MediaSaver.permission)
    }

    private var afterStoragePermission: ((Boolean) -> Unit)? = null

    private val storagePermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        afterStoragePermission?.invoke(granted)
        afterStoragePermission = null
    }

    private fun saveSession(name: String) {
        if (state.prefs.toDownloads) {
            // Saving still happens on denial, and the false flag tells saveSession not to write to
            // Downloads.
            withDownloadsPermission { granted -> state.saveSession(name, granted) }
        } else {
            state.saveSession(name, false)
        }
    }

    private fun copyDocToDownloads(doc: DocStore.Doc) {
        // A copy needs the permission, so a denial only shows a message.
        withDownloadsPermission { granted ->
            if (granted) {
                state.copyToDownloads(doc)
            } else {
                state.say("Без разрешения на запись копия не сохранится")
            }
        }
    }

    // --- Открытие и шаринг ----------------------------------------------

    private fun openDoc(doc: DocStore.Doc) {
        // A false result from Sharing.view is reported as a missing PDF reader.
        if (!Sharing.view(this, doc.file)) {
            state.say("Нет приложения для чтения PDF")
        }
    }

    private fun shareDoc(doc: DocStore.Doc) {
        if (!Sharing.share(this, doc.file)) {
            state.say("Нечем поделиться")
        }
    }
}
