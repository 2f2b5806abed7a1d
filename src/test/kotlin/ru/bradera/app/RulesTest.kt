/*
 * Checks under Robolectric the rules that saving and the screens lean on: DocStore naming and
 * renaming, the PageSession page cap and file deletion, Prefs defaults, PdfBuilder with unreadable
 * pages, EXIF turning and the grey filter, Quad geometry, the MediaSaver extension rule and Thumbs
 * caching. Each test builds its objects from the application context and writes its own files
 * under the cache or files directory; writePdf and writeJpeg hand back the file they wrote, and
 * downloads maps saved names to bytes.
 */
package ru.bradera.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.bradera.app.data.DocStore
import ru.bradera.app.data.MediaSaver
import ru.bradera.app.data.PageSession
import ru.bradera.app.data.Thumbs
import ru.bradera.app.pdf.PdfBuilder
import ru.bradera.app.scan.Images
import ru.bradera.app.scan.Quad

/** The rules that the screens and saving rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun docStoreNamesListingAndRenameRefusals() {
        val store = DocStore(context)
        // The expected value shows that the text up to the slash is dropped and a colon becomes an
        // underscore; the next line shows that names are cut to 80 characters.
        assertEquals("b_c", DocStore.sanitize("a/b:c"))
        assertEquals(80, DocStore.sanitize("x".repeat(100)).length)
        // Nothing usable is left of " / " after sanitizing, so freeFile falls back to the name
        // Документ.
        assertEquals("Документ.pdf", store.freeFile(" / ").name)
        // The first free name is Отчёт.pdf; its time is set far in the past so that list puts it
        // after the newer file.
        val older = writePdf(store.freeFile("Отчёт"), 1).apply { setLastModified(1_000_000L) }
        // With Отчёт.pdf taken, numbering starts at (2), then moves to (3) once (2) exists.
        assertEquals("Отчёт (2).pdf", store.freeFile("Отчёт").name)
        writePdf(store.freeFile("Отчёт"), 1)
        assertEquals("Отчёт (3).pdf", store.freeFile("Отчёт").name)
        File(store.dir(), "note.txt").writeText("not a document")
        // list skips the .txt file, gives names without the .pdf extension and puts the newest
        // first.
        assertEquals(listOf("Отчёт (2)", "Отчёт"), store.list().map { it.name })

        // last() is the older Отчёт.
        val doc = store.list().last()
        // A blank name and a name already held by another document are both refused with null.
        assertNull(store.rename(doc, " "))
        assertNull(store.rename(doc, "Отчёт (2)"))
        // Renaming to the current name hands back the same object untouched.
        assertSame(doc, store.rename(doc, "Отчёт"))
        // The new name is sanitized, and afterwards the old file no longer exists.
        assertEquals("Новый", store.rename(doc, "a/Новый")!!.name)
        assertFalse(older.exists())
    }

    @Test
    fun pageSessionLimitAndFileCleanup() {
        val session = PageSession(context)
        // Fills the session to MAX_PAGES, and each page is accepted.
        repeat(PageSession.MAX_PAGES) { assertTrue(session.addExisting(session.newFile().apply { writeText("page") })) }
        val overflow = session.newFile().apply { writeText("page") }
        // Past the cap, addExisting refuses the file and deletes it itself, so the caller has
        // nothing to clean up.
        assertFalse(session.addExisting(overflow))
        assertFalse(overflow.exists())

        val removed = session.pages[0].file
        // remove deletes the page's file as well.
        session.remove(0)
        assertFalse(removed.exists())
        // A zero-length file is refused and deleted, just like an overflow.
        val empty = session.newFile().apply { createNewFile() }
        assertFalse(session.addExisting(empty))
        assertFalse(empty.exists())

        val old = session.pages[0].file
        // Replacing a page with its own file must not delete that file.
        session.replaceFile(0, old)
        assertTrue(old.exists())
        // After a rotation, a new file replaces the old one: the old file is deleted and the
        // rotation is back to 0.
        session.rotate(0)
        val replacement = session.newFile().apply { writeText("cropped") }
        session.replaceFile(0, replacement)
        assertFalse(old.exists())
        assertEquals(0, session.pages[0].rotation)

        // clear empties the list and deletes the directory that newFile writes into.
        session.clear()
        assertTrue(session.pages.isEmpty())
        assertFalse(replacement.parentFile!!.exists())
    }

    @Test
    fun prefsDefaultsAndFallbacksForUnknownKeys() {
        val prefs = Prefs(context)
        // With nothing stored, photos get COLOR, documents get DOC and copies to Downloads are on.
        assertEquals(Prefs.Filter.COLOR, prefs.photoFilter)
        assertEquals(Prefs.Filter.DOC, prefs.filter)
        assertTrue(prefs.toDownloads)
        // Stores unknown values under the keys of the settings file; commit writes them at once,
        // so the reads below see them.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("page_size", "?").putString("quality", "?").putString("filter", "?").commit()
        // Unknown values fall back to the defaults, and the prefs object made before the write
        // sees them, so its getters read storage on each access.
        assertEquals(Prefs.PageSize.A4, prefs.pageSize)
        assertEquals(Prefs.Quality.NORMAL, prefs.quality)
        assertEquals(Prefs.Filter.DOC, prefs.filter)
    }

    @Test
    fun pdfBuilderSkipsUnreadablePagesAndWritesNothingWithoutAny() {
        val good = PageSession.Page(writeJpeg(File(context.cacheDir, "good.jpg"), 30, 40))
        val bad = PageSession.Page(File(context.cacheDir, "bad.jpg").apply { writeText("not an image") })
        val work = File(context.cacheDir, "work")
        val pdf = File(context.cacheDir, "out.pdf")
        // One of the two pages cannot be decoded; build still succeeds, and the PDF holds only the
        // good page.
        assertTrue(PdfBuilder.build(listOf(bad, good), Prefs(context), work, pdf) { _, _ -> })
        assertEquals(1, Loader.loadPDF(pdf).use { it.numberOfPages })

        val none = File(context.cacheDir, "none.pdf")
        // With no readable page, build returns false and leaves no output file.
        assertFalse(PdfBuilder.build(listOf(bad), Prefs(context), work, none) { _, _ -> })
        assertFalse(none.exists())
    }

    @Test
    fun imagesTurnByExifAndGreyFilterDropsColour() {
        val file = writeJpeg(File(context.cacheDir, "exif.jpg"), 30, 40, Color.RED)
        // Tags the 30×40 image as turned by 90°, so applyExif swaps its sides to 40×30.
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val turned = Images.applyExif(file, BitmapFactory.decodeFile(file.path))
        assertEquals(listOf(40, 30), listOf(turned.width, turned.height))
        // The grey filter gives a red pixel equal red, green and blue.
        val pixel = Images.applyFilter(turned, Prefs.Filter.GRAY).getPixel(5, 5)
        assertEquals(Color.red(pixel), Color.green(pixel))
        assertEquals(Color.blue(pixel), Color.green(pixel))
    }

    @Test
    fun quadOutputSizeAveragesSidesAndNearestKeepsToTheRadius() {
        // The corners are (0,0), (100,0), (90,50) and (10,50): the width is the mean of the top
        // 100 and the bottom 80, so 90; each side is √(10²+50²) ≈ 50.99, which rounds to 51.
        val quad = Quad(floatArrayOf(0f, 100f, 90f, 10f), floatArrayOf(0f, 0f, 50f, 50f))
        assertEquals(90 to 51, quad.outputSize())
        // (85,45) lies √50 ≈ 7.1 from corner 2 at (90,50), inside the radius of 10; (50,25) lies
        // farther than 10 from every corner, so the answer is -1.
        assertEquals(2, quad.nearest(85f, 45f, 10f))
        assertEquals(-1, quad.nearest(50f, 25f, 10f))
    }

    @Test
    fun mediaSaverAddsThePdfExtensionOnlyWhenMissing() {
        val pdf = writePdf(File(context.filesDir, "docs/a.pdf"), 1)
        // "Скан" gains .pdf while "Старый.PDF" is kept as it is, so the extension check ignores
        // case.
        assertTrue(MediaSaver.saveToDownloads(context, pdf, "Скан"))
        assertTrue(MediaSaver.saveToDownloads(context, pdf, "Старый.PDF"))
        assertEquals(setOf("Скан.pdf", "Старый.PDF"), downloads(context).keys)
    }

    @Test
    fun thumbsAreCachedUntilTheFileChangesOrIsForgotten() {
        val pdf = writePdf(File(context.filesDir, "docs/t.pdf"), 1)
        val first = Thumbs.load(pdf, 100)
        // The same file at the same size comes back as the same cached object.
        assertSame(first, Thumbs.load(pdf, 100))
        // Two pages and a later modification time make the cache load the file anew.
        writePdf(pdf, 2).setLastModified(pdf.lastModified() + 5_000)
        val changed = Thumbs.load(pdf, 100)
        assertEquals(2, changed.pageCount)
        // forget drops the entry even though the file is unchanged, so the next load builds a new
        // object.
        Thumbs.forget(pdf)
        assertNotSame(changed, Thumbs.load(pdf, 100))
    }
}
