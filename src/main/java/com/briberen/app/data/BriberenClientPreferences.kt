/*
 * Immutable notification and display settings. Categories are tracked as a set of disabled keys,
 * each scoped by project. Quiet hours are worked out from "HH:mm" strings at the moment of asking.
 */
package com.briberen.app.data

import java.time.LocalTime

data class BriberenClientPreferences(
    val allowNotifications: Boolean = true,
    val quietHoursEnabled: Boolean = false,
    val quietHoursStart: String = "22:00",
    val quietHoursEnd: String = "07:00",
    val soundEnabled: Boolean = true,
    val previewEnabled: Boolean = true,
    val themeMode: AppThemeMode = AppThemeMode.System,
    val disabledCategoryKeys: Set<String> = emptySet(),
) {
    /**
     * A category is enabled unless its key was added, so every category starts enabled.
     */
    fun isCategoryEnabled(projectId: String?, categoryId: String): Boolean =
        scopedCategoryKey(projectId, categoryId) !in disabledCategoryKeys

    fun withCategoryEnabled(projectId: String?, categoryId: String, enabled: Boolean): BriberenClientPreferences {
        val key = scopedCategoryKey(projectId, categoryId)
        val next = disabledCategoryKeys.toMutableSet()
        // The edit goes to a new set inside a copy, and this instance is left unchanged.
        if (enabled) next.remove(key) else next.add(key)
        return copy(disabledCategoryKeys = next)
    }

    fun isQuietHoursNow(now: LocalTime = LocalTime.now()): Boolean {
        if (!quietHoursEnabled) return false
        val start = parseTimeOrNull(quietHoursStart) ?: return false
        val end = parseTimeOrNull(quietHoursEnd) ?: return false
        // Equal start and end times mean no quiet window, not a full day.
        if (start == end) return false
        // With 22:00–07:00 the window wraps: 23:30 and 06:59 are quiet, but 07:00 is not.
        return if (start.isBefore(end)) {
            !now.isBefore(start) && now.isBefore(end)
        } else {
            // The quiet window wraps past midnight.
            !now.isBefore(start) || now.isBefore(end)
        }
    }

    companion object {
        /**
         * A null or blank project gives "_global::" plus the category id.
         */
        fun scopedCategoryKey(projectId: String?, categoryId: String): String =
            "${projectId?.takeIf(String::isNotBlank) ?: "_global"}::$categoryId"

        fun parseTimeOrNull(rawValue: String): LocalTime? {
            // Hours and minutes need exactly two digits, so "7:00" gives null, and quiet hours
            // then report false.
            val match = Regex("^([01]\\d|2[0-3]):([0-5]\\d)\$").matchEntire(rawValue.trim()) ?: return null
            val hour = match.groupValues[1].toInt()
            val minute = match.groupValues[2].toInt()
            return LocalTime.of(hour, minute)
        }
    }
}
