/*
 * Manages finished PDFs in filesDir/docs, creating the folder on each access. It lists them newest
 * first, picks a free file name for a new document, and renames or deletes them. Every
 * user-supplied name first goes through sanitize. Successful renames and all deletes call
 * Thumbs.forget with the old file.
 */
package ru.bradera.app.data

import android.content.Context

import java.io.File

/**
 * Готовые PDF — во внутреннем хранилище приложения, в папке docs.
 */
class DocStore(private val context: Context) {

    data class Doc(val file: File, val size: Long, val modified: Long) {
        /** Имя без расширения — то, что видит пользователь */
        val name: String get() = file.nameWithoutExtension
    }

    /** Каталог документов, создаётся при обращении */
    fun dir(): File = File(context.filesDir, "docs").apply { mkdirs() }

    /**
     * Only files ending in .pdf, in any letter case, are listed. A null listFiles result gives an
     * empty list.
     */
    fun list(): List<Doc> = dir()
        .listFiles { f -> f.isFile && f.extension.equals("pdf", true) }
        ?.sortedByDescending { it.lastModified() }
        ?.map { Doc(it, it.length(), it.lastModified()) }
        ?: emptyList()

    /** Свободное имя .pdf, если уже занято — добавляем (2), (3)… */
    fun freeFile(rawName: String): File {
        // A name that is blank after sanitizing becomes "Документ" here, while rename rejects it
        // instead.
        val base = sanitize(rawName).ifBlank { "Документ" }
        var f = File(dir(), "$base.pdf")
        var i = 2
        // If "Скан.pdf" exists this tries "Скан (2).pdf", then "Скан (3).pdf", until a name is
        // free.
        while (f.exists()) { f = File(dir(), "$base ($i).pdf"); i++ }
        return f
    }

    fun rename(doc: Doc, rawName: String): Doc? {
        val newBase = sanitize(rawName)
        if (newBase.isBlank()) return null
        // An unchanged name returns the same doc without touching the disk.
        if (newBase == doc.name) return doc
        val target = File(dir(), "$newBase.pdf")
        // An existing file is never overwritten; the caller gets null.
        if (target.exists()) return null
        if (!doc.file.renameTo(target)) return null
        // Thumbs.forget runs only after the rename succeeded.
        Thumbs.forget(doc.file)
        return Doc(target, target.length(), target.lastModified())
    }

    fun delete(doc: Doc) {
        Thumbs.forget(doc.file)
        doc.file.delete()
    }

    companion object {
        /**
         * Keeps the text after the last slash or backslash, replaces \ / : * ? " < > | with "_",
         * trims it and caps it at 80 characters, so "x/a:b " becomes "a_b".
         */
        fun sanitize(name: String): String =
            name.substringAfterLast('/').substringAfterLast('\\')
                .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                .trim().take(80)
    }
}
