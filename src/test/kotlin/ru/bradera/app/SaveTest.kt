/*
 * Drives the app through the AppTest helpers: it picks images from the gallery, finishes the
 * draft, types a name and waits for the toast, then opens the written PDF with PDFBox. The first
 * test saves with the default settings. The second changes them on the settings screen first and
 * checks that the next save follows them.
 */
package ru.bradera.app

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Saving the draft as a PDF, with the settings it reads. */
class SaveTest : AppTest() {
    /** Page sizes (MediaBox, pt) and image sizes (px) of a saved PDF. */
    private fun pages(pdf: File) = Loader.loadPDF(pdf).use { doc ->
        doc.pages.map { page ->
            val image = page.resources.getXObject(COSName.getPDFName("Im0")) as PDImageXObject
            // Each page gives its MediaBox width and height, then the width and height of the
            // image found under the resource name Im0.
            listOf(page.mediaBox.width, page.mediaBox.height, image.width.toFloat(), image.height.toFloat())
        }
    }

    @Test
    fun savedPdfHasThePagesAndACopyInDownloads() {
        pickFromGallery(jpeg("portrait", 300, 400), jpeg("landscape", 400, 300))
        click("Завершить"); typeName("Отчёт")
        waitForToast("Сохранено и скопировано в «Загрузки»")

        val pdf = File(activity.filesDir, "docs/Отчёт.pdf")
        // Default A4 is 595×842 pt; the landscape photo gets a page turned to 842×595, and both
        // images keep their pixel sizes.
        assertEquals(listOf(listOf(595f, 842f, 300f, 400f), listOf(842f, 595f, 400f, 300f)), pages(pdf))
        // A successful save empties the draft.
        assertTrue(state.session.pages.isEmpty())
        rule.onNodeWithText("Отчёт").assertExists()
        // The copy in Downloads is byte for byte the saved file.
        assertArrayEquals(pdf.readBytes(), downloads(activity)["Отчёт.pdf"])

        pickFromGallery(jpeg("next", 30, 40))
        click("Завершить"); typeName("Отчёт")
        waitForToast("Сохранено и скопировано в «Загрузки»")
        // Saving under a name already taken numbers the new file.
        assertTrue(File(activity.filesDir, "docs/Отчёт (2).pdf").exists())
    }

    @Test
    fun settingsChosenAreWhatTheNextSaveUses() {
        openSettings()
        click("По размеру фото"); click("Компактное")
        // onNode needs exactly one match, so the only toggleable node is the Downloads switch,
        // turned off here.
        rule.onNode(isToggleable()).performClick()
        back()
        assertEquals(Prefs.PageSize.FIT, state.prefs.pageSize)
        assertEquals(Prefs.Quality.SMALL, state.prefs.quality)
        assertFalse(state.prefs.toDownloads)

        pickFromGallery(jpeg("page", 300, 600))
        click("Завершить"); typeName("Мой")
        waitForToast("Сохранено: Мой")
        // 150 dpi: 300 × 600 px is 144 × 288 pt
        assertEquals(listOf(listOf(144f, 288f, 300f, 600f)), pages(File(activity.filesDir, "docs/Мой.pdf")))
        // With the switch off, the toast omits the Downloads part and nothing is copied.
        assertTrue(downloads(activity).isEmpty())
    }
}
