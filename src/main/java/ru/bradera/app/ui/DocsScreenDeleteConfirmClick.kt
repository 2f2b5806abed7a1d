/*
 * Confirm handler that clears the pending deleting state, then asks the app state to delete the
 * captured document.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState
import ru.bradera.app.data.DocStore

internal class DocsScreenDeleteConfirmClick(
    private val state: AppState,
    private val doc: DocStore.Doc,
    private val deleting: MutableState<DocStore.Doc?>,
) : () -> Unit {
    override fun invoke(): Unit {
        deleting.value = null
        state.deleteDoc(doc)
    }
}
