/*
 * Checks the notification list and its two filters. With one filter selected one title is listed
 * and the other is not, and the other filter reverses this. scrollTo brings rows into view and
 * fails if they are absent.
 */
package com.briberen.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class NotificationListTest : BriberenAppTest() {
    @Test
    fun listShowsTheConnectionsNotificationsAndFiltersNarrowIt() {
        signIn()
        waitFor("notifications") { it.notifications.size == 6 }
        app.onNodeWithText("Уведомления").performClick()
        waitForText("Очередь переполнена")
        // Both titles are present before any filter is chosen.
        scrollTo("Отчёт о доставке")
        scrollTo("Новые")
        app.onNodeWithText("Новые").performClick()
        scrollTo("Очередь переполнена")
        assertNotListed("Отчёт о доставке")
        scrollTo("Прочитанные")
        app.onNodeWithText("Прочитанные").performClick()
        scrollTo("Отчёт о доставке")
        assertNotListed("Очередь переполнена")
    }
}
