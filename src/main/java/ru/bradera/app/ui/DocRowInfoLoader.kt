package ru.bradera.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.bradera.app.data.DocStore
import ru.bradera.app.data.Thumbs

internal class DocRowInfoLoader(private val doc: DocStore.Doc) : suspend (CoroutineScope) -> Thumbs.Info {
    /**
     * Loads Thumbs info from this document's file, passing THUMB_SIDE each time.
     */
    override suspend fun invoke(scope: CoroutineScope): Thumbs.Info = Thumbs.load(doc.file, THUMB_SIDE)
}
