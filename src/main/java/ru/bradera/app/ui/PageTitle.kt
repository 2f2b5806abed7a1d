/*
 * Crop screen title showing the page number counted from one.
 */
package ru.bradera.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PageTitle(index: Int) {
    Text(
        "Обрезка страницы ${index + 1}")
}
