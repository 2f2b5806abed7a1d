/*
 * Checks a cold start: App.onCreate removes the old page-session directory but keeps a fresh one,
 * and MainActivity lists a PDF already in files/docs. The empty compose rule is used because the
 * activity is launched by hand after the files are prepared.
 */
package ru.bradera.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, cleanup of old sessions, the document list. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun launchRemovesOldSessionsAndListsSavedPdfs() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // One directory aged 25 hours and one just made; the test only shows that the cutoff lies
        // between these two ages.
        val old = File(app.filesDir, "pages/old").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 25 * 3_600_000L) }
        val fresh = File(app.filesDir, "pages/fresh").apply { mkdirs() }
        writePdf(File(app.filesDir, "docs/Отчёт.pdf"), 2)

        app.onCreate() // the process starts again over these files
        ActivityScenario.launch(MainActivity::class.java)

        rule.waitUntil(5_000) { rule.onAllNodes(hasText("2 стр.", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Отчёт").assertExists()
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}
