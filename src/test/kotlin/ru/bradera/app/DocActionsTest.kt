/*
 * Saves a document with savedDoc, then plays each row action and checks what leaves the app: the
 * VIEW and SEND intents carry a read grant and a uri whose bytes equal the PDF, the Downloads copy
 * is read back from MediaStore, and the file system is checked after rename and delete.
 */
package ru.bradera.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Open, share, rename, copy to Downloads and delete a saved document. */
class DocActionsTest : AppTest() {
    private fun bytes(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.readBytes()

    /**
     * Only the read-grant bit is compared, so other flags on the intent don't matter.
     */
    private fun assertReadGrant(intent: Intent) =
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

    @Test
    fun tapOpensTheViewerOrSaysThereIsNone() {
        val pdf = savedDoc("Отчёт")
        click("Отчёт")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertReadGrant(view)
        assertArrayEquals(pdf.readBytes(), bytes(view.data!!))

        // With activity checking on, starting an intent that nothing resolves throws, and the app
        // then shows the message below.
        shadowOf(activity.application).checkActivities(true)
        click("Отчёт")
        waitForToast("Нет приложения для чтения PDF")
    }

    @Test
    fun shareSendsTheStreamThroughAChooser() {
        val pdf = savedDoc("Отчёт")
        docMenu("Отправить")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertReadGrant(send)
        assertArrayEquals(pdf.readBytes(), bytes(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
    }

    @Test
    fun renameMovesTheFileAndRefusesATakenName() {
        val pdf = savedDoc("А")
        // A second file already named Б makes the first rename fail, and the source file must stay
        // in place.
        writePdf(File(activity.filesDir, "docs/Б.pdf"), 1)
        docMenu("Переименовать"); typeName("Б")
        waitForToast("Имя занято или недопустимо")
        assertTrue(pdf.exists())

        docMenu("Переименовать"); typeName("Новое")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Новое")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(pdf.exists())
        assertTrue(File(activity.filesDir, "docs/Новое.pdf").exists())
    }

    @Test
    fun copyLandsInDownloads() {
        val pdf = savedDoc("Отчёт")
        docMenu("В «Загрузки»")
        waitForToast("Скопировано в «Загрузки»")
        assertArrayEquals(pdf.readBytes(), downloads(activity)["Отчёт.pdf"])
    }

    @Test
    fun deleteOnlyAfterConfirmation() {
        val pdf = savedDoc("Отчёт")
        // «Отмена» must leave the file; only the dialog's «Удалить» removes it and leaves the list
        // empty.
        docMenu("Удалить"); click("Отмена")
        assertTrue(pdf.exists())
        docMenu("Удалить"); click("Удалить")
        waitForToast("Документ удалён")
        assertFalse(pdf.exists())
        rule.onNodeWithText("Документов пока нет").assertExists()
    }
}
