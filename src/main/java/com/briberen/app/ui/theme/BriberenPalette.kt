/*
 * Groups the twelve theme colors into one data class, which gives value equality and copy for
 * deriving variants.
 */
package com.briberen.app.ui.theme

import androidx.compose.ui.graphics.Color

data class BriberenPalette(
    val blue: Color,
    val blueSoft: Color,
    val blueLine: Color,
    val background: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val text: Color,
    val textMuted: Color,
    val line: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
)
