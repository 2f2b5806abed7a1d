/*
 * Crops one page on the IO dispatcher, then clears the busy flag. On success it saves the chosen
 * filter and opens the pages screen; on failure it shows a message.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.bradera.app.Prefs
import ru.bradera.app.scan.Quad

internal suspend fun applyCropAndFinish(
    photo: Boolean,
    state: AppState,
    index: Int,
    currentQuad: Quad,
    previewWidth: Int,
    filter: MutableState<Prefs.Filter>,
    working: MutableState<Boolean>
) {
    val ok =
        withContext(Dispatchers.IO) {
            applyCrop(
                state,
                index,
                currentQuad,
                previewWidth,
                filter.value
            )
        }
    // The flag is cleared before branching, so it resets on both success and failure.
    working.value = false
    if (ok) {
        if (photo) state.prefs.photoFilter = filter.value else state.prefs.filter = filter.value
        state.go(Screen.Pages)
    } else {
        state.say("Не удалось обработать страницу")
    }
}
