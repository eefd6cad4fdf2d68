/*
 * Defines the three theme modes and picks a Material colour scheme for each: two fixed dark
 * schemes, and a light Rose scheme built from the intensity whenever it is needed. RivetTheme
 * chooses the scheme from the mode and hands it to MaterialTheme, so everything inside reads its
 * colours from MaterialTheme.colorScheme.
 */
package com.rennolia.rivet.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Theme modes. Names are stored and shown, so renaming entries changes them. Rose is the one light
 * mode.
 */
enum class RivetThemeMode {
    Dark,
    Black,
    Rose,
}

/** Stored appearance: Rose intensity in percent (100 is the original colours) and theme mode. */
data class RivetAppearance(
    val roseIntensity: Int = DEFAULT_ROSE_INTENSITY,
    val themeMode: RivetThemeMode = RivetThemeMode.Dark,
)

/**
 * Used as the default intensity, at which Rose shows its colours undimmed.
 */
const val DEFAULT_ROSE_INTENSITY = 100

private val DarkColors = darkColorScheme(
    primary = Color(0xFF8AB4F8),
    onPrimary = Color(0xFF0B1A33),
    secondary = Color(0xFF9CC3B4),
    background = Color(0xFF14161A),
    onBackground = Color(0xFFE6E8EC),
    surface = Color(0xFF1C1F24),
    onSurface = Color(0xFFE6E8EC),
    surfaceVariant = Color(0xFF2A2E35),
    onSurfaceVariant = Color(0xFFA9AFB9),
    error = Color(0xFFF28B82),
)

private val BlackColors = darkColorScheme(
    primary = Color(0xFFB4A7F5),
    onPrimary = Color(0xFF1A1433),
    secondary = Color(0xFFA7C7E7),
    background = Color(0xFF000000),
    onBackground = Color(0xFFEDEDED),
    surface = Color(0xFF0E0E0E),
    onSurface = Color(0xFFEDEDED),
    surfaceVariant = Color(0xFF1E1E1E),
    onSurfaceVariant = Color(0xFFA0A0A0),
    error = Color(0xFFFF8A80),
)

/** Rose at full intensity; lower intensities dim it. */
private fun roseColors(intensity: Int): ColorScheme {
    // Clamps to 0..100 and scales to 0..1, so 150 acts as 100, -5 acts as 0, and 50 gives a level
    // of 0.5.
    val level = intensity.coerceIn(0, 100) / 100f
    // Blends from black toward the colour: level 1 keeps the colour, 0 gives pure black, and 0.5
    // gives a colour halfway between the two.
    fun dim(color: Color) = lerp(Color.Black, color, level)
    // Only the fill colours pass through dim; onPrimary, the on-colours and error keep their fixed
    // values at every intensity.
    return lightColorScheme(
        primary = dim(Color(0xFFB03A5B)),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = dim(Color(0xFFFFD9E1)),
        secondary = dim(Color(0xFF8C4A5C)),
        background = dim(Color(0xFFFFF1F3)),
        onBackground = Color(0xFF2B1A1F),
        surface = dim(Color(0xFFFFE4E9)),
        onSurface = Color(0xFF2B1A1F),
        surfaceVariant = dim(Color(0xFFF5D5DC)),
        onSurfaceVariant = Color(0xFF5E4148),
        error = Color(0xFFB3261E),
    )
}

/** Applies the colours of [themeMode]; [roseIntensity] tunes the Rose colours. */
@Composable
fun RivetTheme(
    roseIntensity: Int,
    themeMode: RivetThemeMode,
    content: @Composable () -> Unit,
) {
    val colors = when (themeMode) {
        RivetThemeMode.Dark -> DarkColors
        RivetThemeMode.Black -> BlackColors
        // Rose is rebuilt from the current intensity each time this runs, while Dark and Black
        // reuse their fixed schemes.
        RivetThemeMode.Rose -> roseColors(roseIntensity)
    }
    MaterialTheme(colorScheme = colors, content = content)
}
