package ru.bradera.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.bradera.app.pdf.PdfPage
import ru.bradera.app.pdf.PdfWriter
import ru.bradera.app.ui.AppState

/** The app through MainActivity, as the program joins it: the test plays the user and the other apps. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    val activity: MainActivity get() = rule.activity

    /**
     * FileProvider keeps its roots in a static cache that outlives a test's files. Robolectric's
     * native graphics sets up its JNI class references on first use, which can abort the JVM when
     * that first use is a decode on several background threads at once (a device does it at boot):
     * one decode on the main thread comes first.
     */
    @Before
    fun prepareDevice() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        BitmapFactory.decodeFile(jpeg("warm-up", 2, 2).path)
    }

    /** Observed only: what the screens show comes from this state. */
    val state: AppState
        get() = MainActivity::class.java.getDeclaredField("state").apply { isAccessible = true }.get(activity) as AppState

    fun jpeg(name: String, width: Int, height: Int, color: Int = Color.GREEN) =
        writeJpeg(File(activity.cacheDir, "$name.jpg"), width, height, color)

    /** A saved document in files/docs; the app starts again to list it. */
    fun savedDoc(name: String, pages: Int = 1): File {
        val pdf = writePdf(File(activity.filesDir, "docs/$name.pdf"), pages)
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("$pages стр.", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        return pdf
    }

    /** The row's «⋮» menu, then its item. */
    fun docMenu(item: String) {
        click("⋮")
        click(item)
    }

    /** The name dialog: type [name] and confirm. */
    fun typeName(name: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(name)
        click("Сохранить")
    }

    fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    /** The other app answers the activity that was started last. */
    fun answer(code: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, code, data)
        rule.waitForIdle()
        return started.intent
    }

    /** «Добавить» → «Из галереи»; the picker answers with [files]. */
    fun pickFromGallery(vararg files: File) {
        click("＋ Добавить")
        click("Из галереи")
        val clip = ClipData.newRawUri(null, Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        answer(data = Intent().apply { clipData = clip })
    }

    /** A camera app is installed; [shoot] plays it. */
    fun installCamera() = shadowOf(activity.packageManager).addResolveInfoForIntent(
        Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } },
    )

    /** The camera app writes [frame] to the uri it was given and answers. */
    fun shoot(frame: File?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        frame?.let { activity.contentResolver.openOutputStream(uri)!!.use { out -> it.inputStream().use { it.copyTo(out) } } }
        shadowOf(activity).receiveResult(started.intent, if (frame != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
    }

    /** The settings button in the Docs top bar (an icon without a label). */
    fun openSettings() {
        rule.onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        rule.waitForIdle()
    }

    /** Lets the app's main thread and background work run until [done], for up to 5 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!done()) {
            if (System.nanoTime() > end) throw AssertionError("no $what after 5 s; the last message was «${ShadowToast.getTextOfLatestToast()}»")
            rule.waitForIdle()
            Thread.sleep(10)
        }
    }

    fun waitForToast(text: String) = waitFor("message «$text»") { ShadowToast.getTextOfLatestToast() == text }

    fun back() {
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }
}

fun writeJpeg(file: File, width: Int, height: Int, color: Int = Color.GREEN): File = file.apply {
    parentFile!!.mkdirs()
    outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
}

/** Files in MediaStore's Downloads «PDF Сканер» folder: display name to bytes. */
fun downloads(context: Context): Map<String, ByteArray> {
    val files = mutableMapOf<String, ByteArray>()
    context.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
        while (it.moveToNext()) {
            if (it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).trimEnd('/') != "Download/PDF Сканер") continue
            val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
            files[it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))] = context.contentResolver.openInputStream(uri)!!.readBytes()
        }
    }
    return files
}

/** A PDF of [pages] A4 pages that PdfWriter writes, as the app saves them. */
fun writePdf(file: File, pages: Int): File {
    val jpeg = writeJpeg(File(file.parentFile, "page.jpg"), 40, 60)
    PdfWriter.write(file, List(pages) { PdfPage(jpeg, 40, 60, 595f, 842f, 0f, 0f, 595f, 842f) })
    jpeg.delete()
    return file
}
