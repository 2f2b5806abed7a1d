package ru.bradera.app.data

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

import ru.bradera.app.scan.Images

/**
 * Сессия набора листов. Список страниц — в SnapshotStateList,
 * файлы — в папке pages/<время> внутри filesDir.
 */
class PageSession(private val context: Context) {

    data class Page(val file: File, val rotation: Int = 0) {
        /** Файл страницы уникален в сессии — его путь служит ключом */
        val id: String get() = file.path
    }

    /** Лимит страниц в сессии */
    companion object {
        const val MAX_PAGES = 30
    }

    /**
     * This is null until a file is first needed and again after clear(), so the next file starts a
     * new timestamped folder.
     */
    private var dir: File? = null

    val pages: SnapshotStateList<Page> = mutableStateListOf()

    /** Папку создаём только при первом обращении */
    private fun dir(): File = dir ?: File(File(context.filesDir, "pages"),
        System.currentTimeMillis().toString()
    ).apply { mkdirs() }.also { dir = it }

    /**
     * nanoTime in the name keeps successive files in one session folder apart.
     */
    fun newFile(): File = File(dir(), "p-${System.nanoTime()}.jpg")
    /**
     * addFromUri and addExisting check this before adding, so the list never grows past MAX_PAGES
     * through them.
     */
    val isFull: Boolean get() = pages.size >= MAX_PAGES

    /** Страница из Uri. false — если не удалось/лимит. */
    fun addFromUri(uri: Uri): Boolean {
        if (isFull) return false
        val target = newFile()
        if (!Images.copyUriToFile(context, uri, target)) return false
        pages += Page(target)
        return true
    }

    /** Страница из готового файла; при отказе файл удаляется */
    fun addExisting(file: File): Boolean {
        if (isFull || !file.exists() || file.length() == 0L) {
            file.delete(); return false
        }
        pages += Page(file)
        return true
    }

    fun remove(index: Int) {
        if (index !in pages.indices) return
        val p = pages.removeAt(index)
        // Removing a page also deletes its image from disk.
        p.file.delete()
    }

    fun move(index: Int, delta: Int) {
        val to = index + delta
        // A move to an out-of-range position is ignored, for example the first page with delta -1.
        if (index !in pages.indices || to !in pages.indices) return
        val p = pages.removeAt(index)
        pages.add(to, p)
    }

    fun rotate(index: Int) {
        if (index !in pages.indices) return
        val p = pages[index]
        // Cycles through 0, 90, 180 and 270 degrees, then back to 0.
        pages[index] = p.copy(rotation = (p.rotation + 90) % 360)
    }

    /** Страница указывает на другой файл, поворот сбрасывается */
    fun replaceFile(index: Int, newFile: File) {
        if (index !in pages.indices) return
        val old = pages[index]
        pages[index] = Page(newFile, 0)
        // When the new file is the same file, it is kept; otherwise the page's current image would
        // be deleted.
        if (old.file != newFile) old.file.delete()
    }

    /** Полная очистка: список и папка сессии */
    fun clear() {
        pages.clear()
        dir?.deleteRecursively()
        dir = null
    }
}
