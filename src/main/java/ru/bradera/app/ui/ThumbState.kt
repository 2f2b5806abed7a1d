package ru.bradera.app.ui

import androidx.compose.ui.graphics.ImageBitmap

private sealed interface ThumbState {
    data class Ready(val image: ImageBitmap) : ThumbState
    data object Missing : ThumbState
    data object Loading : ThumbState
}
