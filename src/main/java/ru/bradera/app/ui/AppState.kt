/*
 * Holds the app's shared Compose state and runs every document operation as a coroutine in the
 * given scope. File work goes to the IO dispatcher, and the results come back into observable
 * fields. The PDF save runs in a fixed order: it builds the PDF from a snapshot of the session
 * pages, optionally copies the file to Downloads, clears the session, refreshes the list, switches
 * to the Docs screen and reports the outcome. `busy` shows progress and also blocks a second save
 * while one is running.
 */
package ru.bradera.app.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.bradera.app.Prefs
import ru.bradera.app.data.DocStore
import ru.bradera.app.data.MediaSaver
import ru.bradera.app.data.PageSession
import ru.bradera.app.pdf.PdfBuilder

/**
 * Один источник состояния для всех экранов.
 */
class AppState(
    val context: Context,
    private val scope: CoroutineScope,
) {
    val prefs = Prefs(context)
    val session = PageSession(context)
    val docStore = DocStore(context)

    /**
     * Cleared and refilled by refreshDocs each time, so it always mirrors the latest
     * `docStore.list()` result.
     */
    val docs = mutableStateListOf<DocStore.Doc>()

    var screen by mutableStateOf<Screen>(Screen.Docs)
        private set

    /** Короткие сообщения для пользователя. */
    var message by mutableStateOf<String?>(null)

    /** Текст идущей долгой работы (сборка PDF, копирование) или null. */
    var busy by mutableStateOf<String?>(null)
        internal set

    fun go(target: Screen) { screen = target }

    fun say(text: String) { message = text }

    /**
     * The listing runs on IO, and the list is only replaced after that call returns, back in the
     * scope's context.
     */
    fun refreshDocs() {
        scope.launch {
            val list = withContext(Dispatchers.IO) { docStore.list() }
            docs.clear()
            docs.addAll(list)
        }
    }

    fun saveSession(name: String, copyToDownloads: Boolean) {
        // Returns without doing anything when there are no pages or another job has set `busy`.
        if (session.pages.isEmpty() || busy != null) return
        // Copies the pages now, so session changes made during the build do not affect this PDF.
        val pages = session.pages.toList()
        scope.launch {
            busy = "Подготовка…"
            val file = docStore.freeFile(name)
            val work = File(context.cacheDir, "pdfbuild")
            val ok = withContext(Dispatchers.IO) {
                try {
                    // The callback updates the progress text; for example, (2, 5) shows page 2 of
                    // 5.
                    PdfBuilder.build(pages, prefs, work, file) { done, total ->
                        busy = "Страница $done из $total"
                    }
                } finally { work.deleteRecursively() }
            }
            // On failure the session pages are kept, so the user can try again.
            if (!ok) {
                busy = null
                say("Не удалось собрать PDF")
                return@launch
            }
            // False when no copy was requested or the copy failed; the saved PDF stays either way.
            val copied = if (copyToDownloads) {
                busy = "Копирование в «Загрузки»…"
                withContext(Dispatchers.IO) {
                    MediaSaver.saveToDownloads(context, file, file.nameWithoutExtension)
                }
            } else false
            session.clear()
            busy = null
            refreshDocs()
            go(Screen.Docs)
            say(if (copied) "Сохранено и скопировано в «Загрузки»"
                else "Сохранено: ${file.nameWithoutExtension}")
        }
    }

    fun deleteDoc(doc: DocStore.Doc) {
        scope.launch {
            withContext(Dispatchers.IO) { docStore.delete(doc) }
            refreshDocs()
            say("Документ удалён")
        }
    }

    fun renameDoc(doc: DocStore.Doc, newName: String) {
        scope.launch {
            val renamed = withContext(Dispatchers.IO) { docStore.rename(doc, newName) }
            // A null result is reported as a taken or invalid name, and the list is left
            // unchanged.
            if (renamed == null) say("Имя занято или недопустимо") else refreshDocs()
        }
    }

    fun copyToDownloads(doc: DocStore.Doc) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                MediaSaver.saveToDownloads(context, doc.file, doc.name)
            }
            say(if (ok) "Скопировано в «Загрузки»" else "Не удалось скопировать")
        }
    }
}
