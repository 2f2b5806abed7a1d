/*
 * Drives the add-page paths through the real UI: the document scanner when the shadowed Play
 * Services check passes, otherwise the camera app, and the gallery picker. Other apps are played
 * by answering the last started activity with files from the cache dir, then the test checks the
 * resulting screen and the session pages' bytes.
 */
package ru.bradera.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.bradera.app.shadows.ShadowGoogleApiAvailability
import ru.bradera.app.ui.Screen

/** Pages from the document scanner, the camera and the gallery. */
class AddPagesTest : AppTest() {
    /**
     * The availability flag is static and outlives a test, so it is reset after each; tests that
     * don't set it run as a device without Play Services.
     */
    @After
    fun deviceWithoutPlayServices() {
        ShadowGoogleApiAvailability.available = false
    }

    @Test
    fun scannedPagesBecomeSessionPages() {
        ShadowGoogleApiAvailability.available = true
        val scans = listOf(jpeg("s1", 30, 40), jpeg("s2", 40, 30))
        click("＋ Добавить"); click("Сканер")
        val clip = ClipData.newRawUri(null, Uri.fromFile(scans[0])).apply { addItem(ClipData.Item(Uri.fromFile(scans[1]))) }
        val scan = answer(data = Intent().apply { clipData = clip })
        // «Сканер» asks for the full scanner mode, while «Фото» with Play Services asks for the
        // base mode.
        assertEquals(GmsDocumentScannerOptions.SCANNER_MODE_FULL, scan.getIntExtra("scannerMode", 0))
        assertEquals(Screen.Pages, state.screen)
        assertTrue(scans.zip(state.session.pages).all { (scan, page) -> scan.readBytes().contentEquals(page.file.readBytes()) })

        click("＋ Добавить"); click("Фото")
        assertEquals(GmsDocumentScannerOptions.SCANNER_MODE_BASE, answer(Activity.RESULT_CANCELED).getIntExtra("scannerMode", 0))
    }

    @Test
    fun cameraFrameBecomesLastPageAndOpensCrop() {
        click("＋ Добавить"); click("Фото")
        waitForToast("На устройстве нет приложения камеры")

        installCamera()
        click("＋ Добавить"); click("Фото")
        shoot(jpeg("frame1", 30, 40))
        // Each camera frame here opens crop for the new last page; photo is true when the user
        // chose «Фото», and false when «Сканер» fell back to the camera.
        assertEquals(Screen.Crop(0, photo = true), state.screen)
        back()
        click("＋ Добавить"); click("Сканер") // no Play Services: the camera instead
        shoot(jpeg("frame2", 30, 40))
        assertEquals(Screen.Crop(1, photo = false), state.screen)
        back()
        click("＋ Добавить"); click("Фото")
        shoot(null)
        val files = state.session.pages.map { it.file }
        // A cancelled capture leaves no stray file: the page directory holds exactly the session's
        // files.
        assertEquals(files.toSet(), files[0].parentFile!!.listFiles()!!.toSet())
    }

    @Test
    fun galleryImagesBecomePagesUpToThirty() {
        val picked = List(28) { jpeg("g$it", 10 + it, 20) }
        pickFromGallery(*picked.toTypedArray())
        assertEquals(Screen.Pages, state.screen)
        assertTrue(picked.zip(state.session.pages).all { (image, page) -> image.readBytes().contentEquals(page.file.readBytes()) })

        pickFromGallery(*Array(5) { jpeg("h$it", 20, 10) })
        // 28 + 5 picked against a cap of 30 pages: 2 are added and the other 3 are reported.
        assertEquals(30, state.session.pages.size)
        waitForToast("Не добавлено страниц: 3")
    }
}
