/*
 * Drops the held corner when a crop drag gesture is cancelled.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState

internal class CropCanvasCancelHandler(private val dragging: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        dragging.value = -1
    }
}
