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
        // The index refers to the same list that keys and content types read, so they stay
        // aligned.
        val it = items[index]
        // Each callback is bound to this doc, so row actions never need the index.
        DocRow(
            doc = it,
            onOpen = DocOpenClick(onOpen, it),
            onShare = DocShareClick(onShare, it),
            onRename = DocRenameClick(it, renaming),
            onDownloads = DocDownloadsClick(onDownloads, it),
            onDelete = DocDeleteClick(it, deleting),
        )
        // A divider follows every row, the last one included.
        HorizontalDivider()
    }
}
