/*
 * Destinations the UI can show; Crop carries an index and a photo flag.
 */
package ru.bradera.app.ui

sealed interface Screen {
    data object Pages : Screen
    data object Docs : Screen
    data class Crop(val index: Int, val photo: Boolean = false) : Screen
    data object Settings : Screen
}
