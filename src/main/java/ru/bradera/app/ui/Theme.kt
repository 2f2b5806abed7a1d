/*
 * Defines a blue palette and picks a light or dark Material 3 color scheme from the system
 * dark-mode setting, then wraps the given content in MaterialTheme with it.
 */
package ru.bradera.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BlueDeep = Color(0xFF1E5F9E)
internal val BlueBright = Color(0xFF2F81F7)
private val BluePale = Color(0xFFD5E4F7)
private val BlueInk = Color(0xFF0B2C4A)
private val NightBg = Color(0xFF12161B)
private val NightSurface = Color(0xFF1B222B)

/**
 * Any color role not set here keeps the default from lightColorScheme.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = BlueDeep,
    onPrimary = Color.White,
    primaryContainer = BluePale,
    onPrimaryContainer = BlueInk,
    secondary = BlueBright,
    onSecondary = Color.White,
)

/**
 * In dark mode the bright blue becomes primary and the deep blue the container, and background and
 * surface share the same night color.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = BlueBright,
    onPrimary = Color.White,
    primaryContainer = BlueDeep,
    onPrimaryContainer = Color.White,
    secondary = BlueBright,
    onSecondary = Color.White,
    background = NightBg,
    surface = NightBg,
    surfaceVariant = NightSurface,
)

@Composable
fun PdfscanTheme(content: @Composable () -> Unit) {
    // Read during composition, so a change of the system theme recomposes the content with the
    // other scheme.
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
