/*
 * Starts a crop drag by storing the grabbed corner index, which the drag handler reads and the
 * release and cancel handlers reset.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import ru.bradera.app.scan.Quad

// Переводит точку касания в координаты изображения и выбирает ближайший угол рамки
internal class CropCanvasPressHandler(
    private val grabRadiusPx: Float,
    private val originX: MutableState<Float>,
    private val scale: MutableState<Float>,
    private val originY: MutableState<Float>,
    private val currentQuad: State<Quad>,
    private val dragging: MutableState<Int>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val ix = (offset.x - originX.value) / scale.value
        val iy = (offset.y - originY.value) / scale.value
        // The grab radius is in screen pixels, so dividing by scale converts it to image pixels:
        // 48 at scale 0.5 becomes 96.
        dragging.value = currentQuad.value.nearest(ix, iy, grabRadiusPx / scale.value)
    }
}
