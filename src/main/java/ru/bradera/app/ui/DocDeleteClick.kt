/*
 * Click handler that marks its document as the one awaiting deletion in shared state.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState
import ru.bradera.app.data.DocStore

internal class DocDeleteClick(private val doc: DocStore.Doc, private val deleting: MutableState<DocStore.Doc?>) : () -> Unit {
    override fun invoke(): Unit {
        deleting.value = doc
    }
}
