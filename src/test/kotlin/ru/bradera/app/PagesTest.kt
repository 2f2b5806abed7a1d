package ru.bradera.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 5: the draft on the Pages screen. */
class PagesTest : AppTest() {
    @Test
    fun moveRotateDeleteAndDiscard() {
        pickFromGallery(jpeg("a", 30, 40), jpeg("b", 31, 40), jpeg("c", 32, 40))
        val (a, b, c) = state.session.pages.map { it.file }

        click("1"); click("Ниже")
        click("3"); click("Выше")
        assertEquals(listOf(b, c, a), state.session.pages.map { it.file })

        click("1"); click("Повернуть на 90°")
        assertEquals(90, state.session.pages[0].rotation)

        click("2"); click("Удалить")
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
