/*
 * Menu item handler that hides the row menu before running the rename callback.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState

internal class DocRowRenameClick(
    private val onRename: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menu.value = false
        onRename()
    }
}
