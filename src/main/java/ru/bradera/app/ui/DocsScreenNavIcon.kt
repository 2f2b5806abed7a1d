/*
 * Wraps a settings icon in an IconButton whose handler, built from the shared app state, switches
 * screens.
 */
package ru.bradera.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Top bar action that opens the settings screen.
internal class DocsScreenNavIcon(private val state: AppState) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = DocsScreenSettingsClick(state),
        ) {
            // A null contentDescription means accessibility services get no label for this icon.
            Icon(Icons.Filled.Settings, contentDescription = null)
        }
    }
}
