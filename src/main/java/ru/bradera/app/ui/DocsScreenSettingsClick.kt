/*
 * Click handler that tells the app state to show the settings screen.
 */
package ru.bradera.app.ui

internal class DocsScreenSettingsClick(private val state: AppState) : () -> Unit {
    override fun invoke(): Unit {
        state.go(Screen.Settings)
    }
}
