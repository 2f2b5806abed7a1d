/*
 * Holds the four sheet corners in image coordinates and turns them into a flat page. Edits never
 * change an instance: moved and scaled build new ones. nearest finds the corner to drag, and warp
 * maps the corners onto an upright rectangle sized by outputSize.
 */
package ru.bradera.app.scan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Четырёхугольник края в координатах снимка, углы в порядке: левый-верхний, правый-верхний,
 * правый-нижний, левый-нижний.
 */
class Quad(val xs: FloatArray, val ys: FloatArray) {

    init {
        require(xs.size == 4 && ys.size == 4) { "у четырёхугольника ровно четыре угла" }
    }

    /**
     * Copies the arrays so the old Quad stays unchanged; an index outside 0..3 throws.
     */
    fun moved(index: Int, x: Float, y: Float): Quad {
        val newXs = xs.copyOf()
        val newYs = ys.copyOf()
        newXs[index] = x
        newYs[index] = y
        return Quad(newXs, newYs)
    }

    fun scaled(factor: Float) = Quad(
        FloatArray(4) { xs[it] * factor },
        FloatArray(4) { ys[it] * factor },
    )

    /** Ближайший угол в пределах [radius], либо -1. */
    fun nearest(x: Float, y: Float, radius: Float): Int {
        var best = -1
        // Starting at radius leaves only corners within it; with <= a tie goes to the later
        // corner.
        var bestDistance = radius
        for (index in 0 until 4) {
            val d = hypot(xs[index] - x, ys[index] - y)
            if (d <= bestDistance) {
                best = index
                bestDistance = d
            }
        }
        return best
    }

    /** Размер выпрямленного листа: средние длины противоположных сторон. */
    fun outputSize(): Pair<Int, Int> {
        // Corners (0,0), (100,0), (110,200), (0,200) give top 100 and bottom 110, so width 105;
        // left 200 and right about 200.2 give height 200.
        val top = hypot(xs[1] - xs[0], ys[1] - ys[0])
        val bottom = hypot(xs[2] - xs[3], ys[2] - ys[3])
        val left = hypot(xs[3] - xs[0], ys[3] - ys[0])
        val right = hypot(xs[2] - xs[1], ys[2] - ys[1])
        val width = ((top + bottom) / 2f).roundToInt().coerceAtLeast(1)
        val height = ((left + right) / 2f).roundToInt().coerceAtLeast(1)
        return width to height
    }

    /**
     * Лист, выпрямленный по этим углам, на белом фоне. Если [Matrix.setPolyToPoly] не строит
     * преобразование, возвращается исходный снимок.
     */
    fun warp(source: Bitmap): Bitmap {
        val (width, height) = outputSize()
        val to = floatArrayOf(
            0f, 0f,
            width.toFloat(), 0f,
            width.toFloat(), height.toFloat(),
            0f, height.toFloat(),
        )

        val matrix = Matrix()
        // Four point pairs give a perspective transform; when none can be built, the source itself
        // is returned.
        if (!matrix.setPolyToPoly(
                floatArrayOf(
                    xs[0], ys[0],
                    xs[1], ys[1],
                    xs[2], ys[2],
                    xs[3], ys[3],
                ),
                0,
                to,
                0,
                4,
            )
        ) return source

        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // White fills any part of the rectangle that the mapped source does not cover; source is
        // not recycled.
        result.eraseColor(Color.WHITE)
        Canvas(result).drawBitmap(source, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return result
    }

    companion object {

        /**
         * Стартовый прямоугольник с полями [inset] от краёв снимка, углы в том же порядке,
         * что и у [Quad].
         */
        fun initial(width: Int, height: Int, inset: Float = 0.05f): Quad {
            // A 1000x800 snapshot gives corners from (50,40) to (950,760).
            val left = width * inset
            val top = height * inset
            val right = width - left
            val bottom = height - top

            return Quad(
                floatArrayOf(left, right, right, left),
                floatArrayOf(top, top, bottom, bottom),
            )
        }
    }
}
