package ru.bradera.app.ui

import androidx.compose.runtime.MutableState
import ru.bradera.app.data.DocStore

// Closes the delete confirmation by clearing the document being deleted.
internal class DismissDeleteAction(private val deleting: MutableState<DocStore.Doc?>) :
    () -> Unit {
    override fun invoke() {
        deleting.value = null
    }
}
