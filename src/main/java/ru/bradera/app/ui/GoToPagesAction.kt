/*
 * Reusable click action that returns the app to the pages screen.
 */
package ru.bradera.app.ui

internal class GoToPagesAction(private val state: AppState) : () -> Unit {
    override fun invoke() {
        state.go(Screen.Pages)
    }
}
