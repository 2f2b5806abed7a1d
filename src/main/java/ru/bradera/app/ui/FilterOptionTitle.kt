/*
 * Renders a filter option's title as plain text.
 */
package ru.bradera.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.bradera.app.Prefs

@Composable
internal fun FilterOptionTitle(option: Prefs.Filter) {
    Text(option.title)
}
