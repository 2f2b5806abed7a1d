/*
 * Derives a document's list key from its file path.
 */
package ru.bradera.app.ui

import ru.bradera.app.data.DocStore

internal object DocPathKey : (DocStore.Doc) -> String {
    override fun invoke(doc: DocStore.Doc): String = doc.file.path
}
