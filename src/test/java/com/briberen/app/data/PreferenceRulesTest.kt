/*
 * Tests BriberenClientPreferences' pure rules: the quiet-hours window check against a given time,
 * strict HH:mm parsing, and per-connection category keys with a global fallback.
 */
package com.briberen.app.data

import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PreferenceRulesTest {
    private val quiet = BriberenClientPreferences(quietHoursEnabled = true, quietHoursStart = "22:00", quietHoursEnd = "07:00")

    @Test
    fun quietHoursWrapPastMidnightWithInclusiveStartAndExclusiveEnd() {
        // The window 22:00 to 07:00 wraps past midnight: 22:00 and 03:15 fall inside, and 07:00 is
        // the first time outside.
        assertTrue(quiet.isQuietHoursNow(LocalTime.of(22, 0)))
        assertTrue(quiet.isQuietHoursNow(LocalTime.of(3, 15)))
        assertFalse(quiet.isQuietHoursNow(LocalTime.of(7, 0)))
        assertFalse(quiet.isQuietHoursNow(LocalTime.of(12, 0)))
        val daytime = quiet.copy(quietHoursStart = "09:00", quietHoursEnd = "18:00")
        assertTrue(daytime.isQuietHoursNow(LocalTime.of(9, 0)))
        assertFalse(daytime.isQuietHoursNow(LocalTime.of(18, 0)))
    }

    @Test
    fun quietHoursOffEqualOrUnparsableAreNeverQuiet() {
        assertFalse(quiet.copy(quietHoursEnabled = false).isQuietHoursNow(LocalTime.of(23, 0)))
        // A start equal to the end gives an empty window, not a whole day.
        assertFalse(quiet.copy(quietHoursEnd = "22:00").isQuietHoursNow(LocalTime.of(22, 0)))
        // A single-digit hour fails to parse, which turns quiet hours off rather than throwing.
        // Parsing trims spaces but rejects 24:00.
        assertFalse(quiet.copy(quietHoursStart = "7:00").isQuietHoursNow(LocalTime.of(23, 0)))
        assertNull(BriberenClientPreferences.parseTimeOrNull("24:00"))
        assertEquals(LocalTime.of(23, 59), BriberenClientPreferences.parseTimeOrNull(" 23:59 "))
    }

    @Test
    fun categoryKeysAreScopedByConnectionWithAGlobalFallback() {
        assertEquals("_global::alerts", BriberenClientPreferences.scopedCategoryKey(null, "alerts"))
        // A blank connection id falls back to the _global scope just as null does. Keys join scope
        // and category with ::.
        assertEquals("_global::alerts", BriberenClientPreferences.scopedCategoryKey(" ", "alerts"))
        val off = BriberenClientPreferences().withCategoryEnabled("c1", "alerts", false)
        assertEquals(setOf("c1::alerts"), off.disabledCategoryKeys)
        assertFalse(off.isCategoryEnabled("c1", "alerts"))
        assertTrue(off.isCategoryEnabled("c2", "alerts"))
        assertTrue(off.withCategoryEnabled("c1", "alerts", true).isCategoryEnabled("c1", "alerts"))
    }
}
