/*
 * Maps a stored theme string to a mode; unknown or null values give System.
 */
package com.briberen.app.data

enum class AppThemeMode(val wireValue: String) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        fun fromWireValue(rawValue: String?): AppThemeMode {
            return entries.firstOrNull { it.wireValue == rawValue } ?: System
        }
    }
}
