package ru.bradera.app.pdf

import java.io.File

/** Описание страницы PDF: размер страницы (в пунктах) и расположение в ней JPEG. */
class PdfPage(
    val jpeg: File,
    val imageWidthPx: Int,
    val imageHeightPx: Int,
    val pageWidthPt: Float,
    val pageHeightPt: Float,
    val drawXPt: Float,
    val drawYPt: Float,
    val drawWidthPt: Float,
    val drawHeightPt: Float,
)
