/*
 * Menu item handler that hides the row menu before running the share callback.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState

internal class DocRowShareClick(
    private val onShare: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        menu.value = false
        onShare()
    }
}
