/*
 * Writes a PDF 1.4 file in which each page shows one JPEG, embedded byte for byte with the
 * DCTDecode filter. Object 1 is the catalog and object 2 the page tree. Each page then takes three
 * consecutive objects (page, content stream, image), numbered by pageObj. All output goes through
 * CountingStream, so each object's byte offset is stored in offsets just before the object is
 * written, and the closing xref table lists those offsets.
 */
package ru.bradera.app.pdf

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

/**
 * Пишет PDF из JPEG-страниц.
 *
 * На каждую страницу три объекта: страница, контент и картинка. Номер объекта страницы по
 * индексу даёт [pageObj]: по нему строятся и список /Kids, и сами страницы.
 */
object PdfWriter {

    /**
     * Formats a point value with at most two decimals and no trailing zeros: 595.0 gives "595" and
     * 12.5 gives "12.5".
     */
    private fun num(value: Float): String =
        String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.').ifEmpty { "0" }

    private const val FIRST_PAGE_OBJ = 3
    private const val OBJECTS_PER_PAGE = 3

    fun write(target: File, pages: List<PdfPage>) {
        require(pages.isNotEmpty()) { "PDF без страниц не бывает" }

        // Three objects per page plus the catalog and the page tree, so two pages give 8 objects;
        // offsets is indexed by object number, which leaves slot 0 for the free entry.
        val objectCount = pages.size * OBJECTS_PER_PAGE + 2
        val offsets = LongArray(objectCount + 1)
        val out = CountingStream(BufferedOutputStream(FileOutputStream(target)))

        out.use {
            it.ascii("%PDF-1.4\n")
            // A comment line of bytes above 127, which PDF readers and transfer tools take as a
            // sign of binary content.
            it.write(byteArrayOf(0x25, 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), 0x0A))

            offsets[1] = it.count
            it.ascii("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")

            offsets[2] = it.count
            // Uses the same pageObj numbering as the loop below, so the references match: pages 0
            // and 1 are objects 3 and 6.
            val kids = pages.indices.joinToString(" ") { index -> "${pageObj(index)} 0 R" }
            it.ascii("2 0 obj\n<< /Type /Pages /Count ${pages.size} /Kids [$kids] >>\nendobj\n")

            pages.forEachIndexed { index, page ->
                val pageNumber = pageObj(index)
                val contentNumber = pageNumber + 1
                val imageNumber = pageNumber + 2

                offsets[pageNumber] = it.count
                it.ascii(
                    "$pageNumber 0 obj\n" +
                        "<< /Type /Page /Parent 2 0 R " +
                        "/MediaBox [0 0 ${num(page.pageWidthPt)} ${num(page.pageHeightPt)}] " +
                        "/Resources << /XObject << /Im0 $imageNumber 0 R >> >> " +
                        "/Contents $contentNumber 0 R >>\nendobj\n"
                )

                // An image XObject is drawn into the unit square, so cm scales it to the draw size
                // in points and moves it to drawX, drawY; q and Q keep that matrix local to this
                // page.
                val operators = buildString {
                    append("q\n")
                    append(num(page.drawWidthPt)).append(" 0 0 ").append(num(page.drawHeightPt))
                    append(' ').append(num(page.drawXPt)).append(' ').append(num(page.drawYPt))
                    append(" cm\n")
                    append("/Im0 Do\n")
                    append("Q\n")
                }.toByteArray(Charsets.ISO_8859_1)
                offsets[contentNumber] = it.count
                // /Length is the byte size of the already encoded operators, not the string
                // length.
                it.ascii("$contentNumber 0 obj\n<< /Length ${operators.size} >>\nstream\n")
                it.write(operators)
                it.ascii("endstream\nendobj\n")

                offsets[imageNumber] = it.count
                // The length is read from the file before copying; the newline written before
                // endstream is not counted in it.
                val jpegLength = page.jpeg.length()
                it.ascii(
                    "$imageNumber 0 obj\n" +
                        "<< /Type /XObject /Subtype /Image " +
                        "/Width ${page.imageWidthPx} /Height ${page.imageHeightPx} " +
                        "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode " +
                        "/Length $jpegLength >>\nstream\n"
                )
                page.jpeg.inputStream().use { stream -> stream.copyTo(it) }
                it.ascii("\nendstream\nendobj\n")
            }

            val xrefAt = it.count
            it.ascii("xref\n0 ${objectCount + 1}\n")
            // Object 0 heads the free list; every xref entry, including the formatted ones below,
            // is exactly 20 bytes as the xref format requires.
            it.ascii("0000000000 65535 f \n")
            for (number in 1..objectCount) {
                it.ascii(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[number]))
            }
            it.ascii("trailer\n<< /Size ${objectCount + 1} /Root 1 0 R >>\n")
            it.ascii("startxref\n$xrefAt\n%%EOF\n")
        }

    }

    /** Номер объекта страницы по её индексу. */
    fun pageObj(index: Int) = FIRST_PAGE_OBJ + index * OBJECTS_PER_PAGE

    /**
     * Считает записанное, чтобы знать смещение объекта ещё до того, как он начнётся.
     */
    private class CountingStream(private val target: OutputStream) : OutputStream() {
        var count = 0L
            private set

        override fun write(b: Int) {
            target.write(b)
            count++
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            target.write(b, off, len)
            count += len
        }

        override fun flush() = target.flush()

        override fun close() {
            flush()
            target.close()
        }

        /**
         * ISO-8859-1 encodes one byte per char, so count advances by exactly the length of the
         * text.
         */
        fun ascii(text: String) = write(text.toByteArray(Charsets.ISO_8859_1))
    }
}
