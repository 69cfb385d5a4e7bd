/*
 * Signs in two connections and uses read-all on the notifications screen. Every cached
 * notification across both connections must then be Read, 7 in all, with a reported count of 4.
 * Running the read-sync worker must succeed, and the server must then report the alfa
 * notifications and the beta one as read.
 */
package com.briberen.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import com.briberen.app.data.BriberenNotificationStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkAllReadTest : BriberenAppTest() {
    @Test
    fun readAllReadsEveryConnectionsUnreadAndTheServerGetsTheReads() {
        signIn()
        viewModel.login("beta", "ivanov", "alfa2024")
        // The wait needs both inboxes loaded, so read-all covers notifications of both
        // connections.
        waitFor("two connections") { s -> s.connections.size == 2 && s.connections.all { s.notificationsByConnection[it.connectionId]?.isNotEmpty() == true } }
        app.onNodeWithText("Уведомления").performClick()
        app.onNodeWithText("Прочитать все").performClick()
        // The reported count, 4, is smaller than the 7 notifications checked below.
        waitFor("all read") { it.infoMessage == "Прочтение сохранено: 4. Синхронизация выполняется автоматически." }
        assertEquals(listOf(BriberenNotificationStatus.Read), state.notificationsByConnection.values.flatten().map { it.status }.distinct())
        assertEquals(7, state.notificationsByConnection.values.flatten().size)

        // syncReads sends the locally saved reads to the server; the server statuses are checked
        // only after it succeeds.
        assertEquals(ListenableWorker.Result.success(), syncReads())
        listOf("ntf_004", "ntf_005", "ntf_006").forEach { assertEquals(it, "read", serverStatus(it)) }
        assertEquals("read", serverStatus("ntf_008", company = "beta"))
    }
}
