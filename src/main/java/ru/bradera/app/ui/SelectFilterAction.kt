/*
 * Click action that stores its bound filter option as the current selection in the shared filter
 * state.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState
import ru.bradera.app.Prefs

internal class SelectFilterAction(
    private val option: Prefs.Filter,
    private val filter: MutableState<Prefs.Filter>
) : () -> Unit {
    override fun invoke() {
        filter.value = option
    }
}
