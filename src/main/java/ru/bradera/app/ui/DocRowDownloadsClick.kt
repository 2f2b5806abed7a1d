/*
 * Menu item handler that sets the menu flag to false, then runs the downloads callback.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState

internal class DocRowDownloadsClick(
    private val onDownloads: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menu.value = false
        onDownloads()
    }
}
