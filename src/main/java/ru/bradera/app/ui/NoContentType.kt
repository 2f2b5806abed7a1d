/*
 * Returns null for every document, so all rows share one content type.
 */
package ru.bradera.app.ui

import ru.bradera.app.data.DocStore

internal object NoContentType : (DocStore.Doc) -> Nothing? {
    override fun invoke(doc: DocStore.Doc): Nothing? = null
}
