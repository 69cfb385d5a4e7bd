/*
 * Defines a dark and a light palette and exposes the active one to Compose through a composition
 * local. The App getters look up the palette provided above the caller, so providing a different
 * palette re-themes everything beneath it. Without a provider, the dark palette applies.
 */
package com.briberen.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB, so blueSoft's 0x1F alpha is 31/255, about 12% opacity of the blue.
 */
val DarkBriberenPalette = BriberenPalette(
    blue = Color(0xFF6C5CE7),
    blueSoft = Color(0x1F6C5CE7),
    blueLine = Color(0xFF2A2F3F),
    background = Color(0xFF0B0D12),
    surface = Color(0xFF171B26),
    surfaceMuted = Color(0xFF11141C),
    text = Color(0xFFF0F2F8),
    textMuted = Color(0xFF9AA2B9),
    line = Color(0xFF2A2F3F),
    success = Color(0xFF28C840),
    warning = Color(0xFFFFBD2E),
    danger = Color(0xFFFF5F57)
)

val LightBriberenPalette = BriberenPalette(
    blue = Color(0xFF4A94F5),
    blueSoft = Color(0xFFD8E9FF),
    blueLine = Color(0xFFB8D7FF),
    background = Color(0xFFF5F8FC),
    surface = Color(0xFFFFFFFF),
    surfaceMuted = Color(0xFFF0F5FB),
    text = Color(0xFF141A22),
    textMuted = Color(0xFF6E7B8C),
    line = Color(0xFFE2EAF4),
    success = Color(0xFF38A169),
    warning = Color(0xFFFFB648),
    danger = Color(0xFFFF5A52)
)

/**
 * Being static, individual reads are not tracked, so providing a different palette recomposes the
 * whole subtree under the provider.
 */
val LocalBriberenPalette = staticCompositionLocalOf { DarkBriberenPalette }

/**
 * Each getter reads current, which resolves against the nearest provider, so it can only be called
 * during composition.
 */
val AppBlue: Color
    @Composable get() = LocalBriberenPalette.current.blue

val AppBlueSoft: Color
    @Composable get() = LocalBriberenPalette.current.blueSoft

val AppBlueLine: Color
    @Composable get() = LocalBriberenPalette.current.blueLine

val AppBackground: Color
    @Composable get() = LocalBriberenPalette.current.background

val AppSurface: Color
    @Composable get() = LocalBriberenPalette.current.surface

val AppSurfaceMuted: Color
    @Composable get() = LocalBriberenPalette.current.surfaceMuted

val AppText: Color
    @Composable get() = LocalBriberenPalette.current.text

val AppTextMuted: Color
    @Composable get() = LocalBriberenPalette.current.textMuted

val AppLine: Color
    @Composable get() = LocalBriberenPalette.current.line

val AppSuccess: Color
    @Composable get() = LocalBriberenPalette.current.success

val AppWarning: Color
    @Composable get() = LocalBriberenPalette.current.warning

val AppDanger: Color
    @Composable get() = LocalBriberenPalette.current.danger
