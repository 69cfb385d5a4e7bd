/*
 * Changes the push settings one by one from the settings screen. Each must end up both in the view
 * model's preferences and in BriberenPreferenceStore. Two invalid quiet-hour windows come first: a
 * start of 25:00 and an end without a leading zero must each leave an error and keep the stored
 * start. A valid window is then saved. A category switch is stored under the connection and
 * category ids, and the settings entry then shows "Выключены".
 */
package com.briberen.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.briberen.app.data.BriberenClientPreferences
import com.briberen.app.data.BriberenPreferenceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PushSettingsTest : BriberenAppTest() {
    /**
     * Replaces both fields, saves and waits for idle, so the error or the saved value can be read
     * right after.
     */
    private fun saveWindow(start: String, end: String) {
        app.onNodeWithText("С").performTextReplacement(start)
        app.onNodeWithText("До").performTextReplacement(end)
        app.onNodeWithText("Сохранить").performClick()
        app.waitForIdle()
    }

    @Test
    fun everyPushSettingIsSavedShownAndKept() {
        signIn()
        val connectionId = state.session!!.connectionId
        waitFor("categories") { it.companyCategoriesByConnection[connectionId].orEmpty().isNotEmpty() }
        app.onNodeWithText("Настройки").performClick()
        app.onNodeWithText("Push-уведомления").performClick()
        app.onNodeWithText("Получать все уведомления").performClick()
        app.onNodeWithText("Тихие часы").performClick()
        // Clicking the all-notifications switch turns allowNotifications off while the quiet-hours
        // switch turns its flag on.
        waitFor("quiet hours on") { it.preferences.quietHoursEnabled && !it.preferences.allowNotifications }

        saveWindow("25:00", "06:30")
        assertEquals("Время начала тихих часов должно быть в формате HH:MM.", state.errorMessage)
        // "6:30" is one digit short of HH:MM, so the end is refused even though the hour itself is
        // valid.
        saveWindow("23:30", "6:30")
        assertEquals("Время окончания тихих часов должно быть в формате HH:MM.", state.errorMessage)
        // Refused windows leave the stored start at its previous value, 22:00.
        assertEquals("22:00", state.preferences.quietHoursStart)
        saveWindow("23:30", "06:30")
        app.onNodeWithText("Звуковое оповещение").performClick()
        app.onNodeWithText("Показывать текст на экране").performClick()
        app.onNodeWithText("Ошибки").performScrollTo().performClick()

        val expected = BriberenClientPreferences(
            allowNotifications = false, quietHoursEnabled = true, quietHoursStart = "23:30", quietHoursEnd = "06:30",
            soundEnabled = false, previewEnabled = false, disabledCategoryKeys = setOf("$connectionId::cat_alfa_errors"),
        )
        waitFor("saved preferences") { it.preferences == expected && it.errorMessage == null }
        // Reading the store directly shows the values were persisted, not only held in the UI
        // state.
        assertEquals(expected, runBlocking { BriberenPreferenceStore(context).getPreferences() })
        app.onNodeWithContentDescription("Назад").performClick()
        app.onNodeWithText("Выключены").assertExists()
    }
}
