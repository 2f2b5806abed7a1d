/*
 * Thumbnail states: a loaded image, still loading, or missing.
 */
package ru.bradera.app.ui

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface ThumbState {
    data class Ready(val image: ImageBitmap) : ThumbState
    data object Missing : ThumbState
    data object Loading : ThumbState
}
