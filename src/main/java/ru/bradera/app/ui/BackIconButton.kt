/*
 * Back button in the top bar that always goes to the pages screen, whatever screen shows it.
 */
package ru.bradera.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackIconButton(state: AppState) {
    IconButton(onClick = { state.go(Screen.Pages) }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
    }
}
