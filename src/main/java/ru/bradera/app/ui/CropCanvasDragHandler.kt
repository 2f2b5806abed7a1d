/*
 * Moves the held crop corner while the pointer drags, mapping screen positions into image pixels.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputChange
import ru.bradera.app.scan.Quad

internal class CropCanvasDragHandler(
    private val image: ImageBitmap,
    private val onQuadChange: (Quad) -> Unit,
    private val dragging: MutableState<Int>,
    private val originX: MutableState<Float>,
    private val scale: MutableState<Float>,
    private val originY: MutableState<Float>,
    private val currentQuad: State<Quad>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        val idx = dragging.value
        // A negative index means no corner was grabbed on press, so the event is left unconsumed.
        if (idx < 0) return
        change.consume()
        // Subtract the drawn origin, divide by scale, then clamp to the bitmap; x 250, origin 50
        // and scale 0.5 give 400.
        val ix =
            ((change.position.x - originX.value) / scale.value).coerceIn(
                0f,
                image.width.toFloat()
            )
        val iy =
            ((change.position.y - originY.value) / scale.value).coerceIn(
                0f,
                image.height.toFloat()
            )
        onQuadChange(currentQuad.value.moved(idx, ix, iy))
    }
}
