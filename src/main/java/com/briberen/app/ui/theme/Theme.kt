package com.briberen.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Provides the palette for darkTheme and Material colours taken from it.
 */
@Composable
fun BriberenTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val palette = if (darkTheme) DarkBriberenPalette else LightBriberenPalette
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = palette.blue,
            primaryContainer = palette.blueSoft,
            background = palette.background,
            onBackground = palette.text,
            surface = palette.surface,
            onSurface = palette.text,
            surfaceVariant = palette.surfaceMuted,
            onSurfaceVariant = palette.textMuted,
            outline = palette.line,
            error = palette.danger,
        )
    } else {
        lightColorScheme(
            primary = palette.blue,
            primaryContainer = palette.blueSoft,
            background = palette.background,
            onBackground = palette.text,
            surface = palette.surface,
            onSurface = palette.text,
            surfaceVariant = palette.surfaceMuted,
            onSurfaceVariant = palette.textMuted,
            outline = palette.line,
            error = palette.danger,
        )
    }
    CompositionLocalProvider(LocalBriberenPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
