/*
 * Menu item handler that hides the row menu before running the delete callback.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState

internal class DocRowDeleteClick(
    private val onDelete: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menu.value = false
        onDelete()
    }
}
