/*
 * Click handler that hands its captured document to the open callback.
 */
package ru.bradera.app.ui

import ru.bradera.app.data.DocStore

internal class DocOpenClick(private val onOpen: (DocStore.Doc) -> Unit, private val doc: DocStore.Doc) : () -> Unit {
    override fun invoke(): Unit {
        onOpen(doc)
    }
}
