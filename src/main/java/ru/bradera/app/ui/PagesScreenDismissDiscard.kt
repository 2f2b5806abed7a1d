package ru.bradera.app.ui

/** Отмена сброса: просто закрыть диалог. */
internal class PagesScreenDismissDiscard(private val askDiscard: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only the flag is reset. Session pages and the current screen stay untouched.
        askDiscard.value = false
    }
}
