/*
 * The start: MainActivity's host here is Robolectric. Launches the real MainActivity (with App as
 * its application), writes a PNG of the screen to target/start.png and prints the texts shown.
 * Not a test: `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false` runs it (README).
 */
package ru.bradera.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        File("target/start.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("target/start.png\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
    }
}
