/*
 * Adapts a per-document key function to an index-based lazy list key.
 */
package ru.bradera.app.ui

import ru.bradera.app.data.DocStore

internal class DocsItemKey(private val key: (DocStore.Doc) -> Any, private val items: List<DocStore.Doc>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
