/*
 * Click handler that marks its document as the one being renamed in shared state.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState
import ru.bradera.app.data.DocStore

internal class DocRenameClick(private val doc: DocStore.Doc, private val renaming: MutableState<DocStore.Doc?>) : () -> Unit {
    override fun invoke(): Unit {
        renaming.value = doc
    }
}
