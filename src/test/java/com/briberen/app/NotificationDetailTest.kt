/*
 * Opens an unread notification from the list and checks that it turns Read locally at once and on
 * the server after the read sync. Its picture attachment is then opened full size and dismissed
 * with back. A document attachment on another notification is then opened. That must start an
 * ACTION_VIEW intent with a content URI from the app's FileProvider, a text/plain type and a read
 * grant.
 */
package com.briberen.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.work.ListenableWorker
import com.briberen.app.data.BriberenNotificationStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationDetailTest : BriberenAppTest() {
    @Test
    fun openingAnUnreadNotificationReadsItAndItsAttachmentsOpen() {
        signIn()
        // Six notifications and a loaded category catalog are awaited before the list is opened.
        waitFor("notifications and catalog") { it.notifications.size == 6 && it.companyCategoriesByConnection.isNotEmpty() }
        app.onNodeWithText("Уведомления").performClick()
        scrollTo("График нагрузки")
        app.onNodeWithText("График нагрузки").performClick()
        // The status changes in the cached list before any sync runs; the server sees it only
        // after syncReads.
        waitFor("read at once") { it.notifications.first { n -> n.id == "ntf_005" }.status == BriberenNotificationStatus.Read }
        app.onNodeWithText("Уведомление").assertExists()
        assertEquals(ListenableWorker.Result.success(), syncReads())
        assertEquals("read", serverStatus("ntf_005"))

        // The picture downloads, previews, and opens full size over the page.
        waitForText("Нажмите, чтобы открыть")
        app.onNodeWithText("Нажмите, чтобы открыть").performClick()
        // Two nodes with the attachment's description mean the preview and the full-size image are
        // both on screen.
        app.waitUntil(20_000) { app.onAllNodesWithContentDescription("briberen-chart.png").fetchSemanticsNodes().size == 2 }
        // Back closes the full-size view; the navigation button then leaves the detail page.
        Espresso.pressBack()
        app.onNodeWithContentDescription("Назад").performClick()

        // A document downloads and goes to a viewer through the app's FileProvider.
        scrollTo("Отчёт о доставке")
        app.onNodeWithText("Отчёт о доставке").performClick()
        // The start's request for the notification permission went out the same way.
        shadowOf(context as Application).clearNextStartedActivities()
        app.onNodeWithText("briberen-report.txt").performClick()
        var started: Intent? = null
        // The attachment downloads before the viewer starts, so the check polls until an intent is
        // recorded and keeps it.
        app.waitUntil(20_000) { shadowOf(context as Application).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("content://com.briberen.app.fileprovider", "${started!!.data!!.scheme}://${started!!.data!!.authority}")
        assertEquals("text/plain", started!!.type)
        // The read grant is tested as one bit, since other flags may be set as well.
        assertTrue(started!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
