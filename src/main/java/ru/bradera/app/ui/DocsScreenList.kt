package ru.bradera.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import ru.bradera.app.data.DocStore

internal class DocsScreenList(
    private val state: AppState,
    private val onOpen: (DocStore.Doc) -> Unit,
    private val onShare: (DocStore.Doc) -> Unit,
    private val renaming: MutableState<DocStore.Doc?>,
    private val onDownloads: (DocStore.Doc) -> Unit,
    private val deleting: MutableState<DocStore.Doc?>,
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyColumn: LazyListScope,
    ) {
        // One read of state.docs feeds size, keys, types and rows, so they agree within this pass.
        val items = state.docs
        val content = DocsItemContent(items, onOpen, onShare, renaming, onDownloads, deleting)
        // items.size bounds every index given to the key, type and content lambdas. Items are keyed
        // by their file path.
        lazyColumn.items(items.size, DocsItemKey(DocPathKey, items), DocsItemContentType(NoContentType, items)) { index ->
            content(index)
        }
    }
}
