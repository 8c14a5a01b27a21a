/*
 * Wraps composable content in a Material 3 theme whose colors follow the system dark-mode setting.
 */
package com.mivivex.scanner3d.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Teal = Color(0xFF4ECDC4)
private val Deep = Color(0xFF1B1B2F)

/**
 * The dark scheme uses Deep both as the background and as the text color on Teal primary elements.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Teal, onPrimary = Deep, background = Deep, surface = Color(0xFF23233A),
)
/**
 * Only primary and secondary are set here; every other light color keeps the Material default.
 */
private val LightColors: ColorScheme = lightColorScheme(primary = Color(0xFF00796B), secondary = Teal)

@Composable
fun Maksy3DScannerTheme(content: @Composable () -> Unit) {
    // The scheme is chosen again on each recomposition.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
