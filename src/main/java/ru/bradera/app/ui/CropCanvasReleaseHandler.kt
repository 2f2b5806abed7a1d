/*
 * Ends a crop drag by resetting the held corner index to -1.
 */
package ru.bradera.app.ui

import androidx.compose.runtime.MutableState

internal class CropCanvasReleaseHandler(private val dragging: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        dragging.value = -1
    }
}
