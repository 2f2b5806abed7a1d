/*
 * Edits a three-page draft on the Pages screen: reorder, rotate, delete, then discard, checking
 * the session order by file and that removed pages' files are deleted.
 */
package ru.bradera.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The draft on the Pages screen. */
class PagesTest : AppTest() {
    /** The user scrolls the grid to page [number] and taps it. */
    private fun page(number: Int) {
        // The tile may be off screen, so the grid is scrolled to the node with that number first.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("$number"))
        click("$number")
    }

    @Test
    fun moveRotateDeleteAndDiscard() {
        pickFromGallery(jpeg("a", 30, 40), jpeg("b", 31, 40), jpeg("c", 32, 40))
        val (a, b, c) = state.session.pages.map { it.file }

        // Order trace: [a, b, c] → page 1 «Ниже» → [b, a, c] → page 3 «Выше» → [b, c, a].
        page(1); click("Ниже")
        page(3); click("Выше")
        assertEquals(listOf(b, c, a), state.session.pages.map { it.file })

        page(1); click("Повернуть на 90°")
        assertEquals(90, state.session.pages[0].rotation)

        page(2); click("Удалить")
        assertEquals(listOf(b, a), state.session.pages.map { it.file })
        assertFalse(c.exists())

        back()
        rule.onNodeWithText("Отбросить документ?").assertExists()
        click("Отбросить")
        assertTrue(state.session.pages.isEmpty())
        assertFalse(a.exists())
        rule.onNodeWithText("Документов пока нет").assertExists()
    }
}
