/*
 * Binds each row action to the document at the given index. Open, share and downloads go to the
 * caller's callbacks, while rename and delete only record the document in shared state.
 */
package ru.bradera.app.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.bradera.app.data.DocStore

// One document row of the list, followed by a divider.
internal class DocsItemContent(
    private val items: List<DocStore.Doc>,
    private val onOpen: (DocStore.Doc) -> Unit,
    private val onShare: (DocStore.Doc) -> Unit,
    private val renaming: MutableState<DocStore.Doc?>,
    private val onDownloads: (DocStore.Doc) -> Unit,
    private val deleting: MutableState<DocStore.Doc?>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // Throws if index is outside items, so the caller's item count must match this list.
        val doc = items[index]
        DocRow(
            doc = doc,
            onOpen = DocOpenClick(onOpen, doc),
            onShare = DocShareClick(onShare, doc),
            onRename = DocRenameClick(doc, renaming),
            onDownloads = DocDownloadsClick(onDownloads, doc),
            onDelete = DocDeleteClick(doc, deleting),
        )
        HorizontalDivider()
    }
}
