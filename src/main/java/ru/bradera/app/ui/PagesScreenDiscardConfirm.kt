package ru.bradera.app.ui

/** Подтверждение сброса: закрыть диалог, очистить сессию и вернуться к списку документов. */
internal class PagesScreenDiscardConfirm(private val state: AppState, private val askDiscard: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The session is cleared before go(Screen.Docs), so the discarded pages are gone when Docs
        // shows.
        askDiscard.value = false; state.session.clear(); state.go(Screen.Docs)
    }
}
