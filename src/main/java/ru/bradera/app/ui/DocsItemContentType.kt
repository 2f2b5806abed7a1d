/*
 * Adapts a per-document content type function to the index-based form that lazy lists expect.
 */
package ru.bradera.app.ui

import ru.bradera.app.data.DocStore

internal class DocsItemContentType(private val contentType: (DocStore.Doc) -> Any?, private val items: List<DocStore.Doc>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
