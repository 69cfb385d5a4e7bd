/*
 * Follows one connection's socket. A notification created on the server arrives live, is posted
 * and marked delivered, and a read made elsewhere arrives the same way. A dropped socket
 * reconnects after its backoff, and an ended token removes the session at the refused handshake. A
 * late notification for the removed session goes through RealtimeListener and must not reach the
 * thread's uncaught-exception handler. The test knows that delivery has finished once it can take
 * BriberenNotifier.deliveryMutex.
 */
package com.briberen.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.NotificationRecord
import com.briberen.app.data.RealtimeConnectionState
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RealtimeTest : BriberenAppTest() {
    /** Waits while the main looper's clock runs on, so work posted to it and its delays (the reconnect backoff) proceed. */
    private fun withClock(what: String, condition: (BriberenUiState) -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition(it) }

    @Test
    fun liveNotificationRemoteReadReconnectAndAnEndedToken() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        val connectionId = state.session!!.connectionId
        // The socket must be Ready and the sign-in's loads settled before the server creates
        // anything.
        waitFor("ready") { it.connectionStatesByConnection[connectionId] == RealtimeConnectionState.Ready && it.notifications.size == 6 && refreshesSettled() }

        val id = server.createNotification("alfa", "ivanov", "Живое уведомление", "Пришло по сокету")
        waitFor("live notification") { s -> s.notifications.any { it.id == id } }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        withClock("posted") { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications
        assertEquals(listOf("Живое уведомление"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
        app.waitUntil(20_000) { serverStatus(id) == "delivered" }
        app.onNodeWithText("Уведомления").performClick()
        waitForText("Живое уведомление")

        server.markReadElsewhere(id)
        waitFor("remote read") { s -> s.notifications.first { it.id == id }.status == BriberenNotificationStatus.Read }

        dropSocketsOnServer()
        // The drop is seen without moving the clock; coming back needs the backoff to pass, hence
        // withClock.
        waitFor("dropped") { it.connectionState == RealtimeConnectionState.Disconnected }
        withClock("reconnected after the backoff") { it.connectionState == RealtimeConnectionState.Ready }
        // The reconnect leaves exactly one socket open, not a second one beside the old.
        assertEquals(1, server.openSocketCount())

        val ended = state.session!!
        server.endToken(ended.userToken)
        // The refused handshake clears the connection list, the active session and the state map
        // together.
        withClock("session removed at the refused handshake") {
            it.connections.isEmpty() && it.session == null && it.connectionStatesByConnection.isEmpty()
        }

        // A notification whose caching fails (its connection is gone by then) goes to the request-failure
        // handling, not to the thread's crash handler.
        val crashes = mutableListOf<Throwable>()
        // The handler is set on this thread so that a crash from the late delivery is recorded
        // instead of ending the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // ended still holds the ids of the removed session, so this record belongs to no saved
        // connection.
        RealtimeListener(ended, viewModel).onNotificationCreated(
            NotificationRecord("late", ended.projectId, ended.userId, "general", "Поздно", "", BriberenNotificationStatus.Sent, "2026-12-15T10:00:00Z", null, null, null),
        )
        // Taking and releasing deliveryMutex from viewModelScope can only complete once the
        // delivery holding it is done.
        val passed = viewModel.viewModelScope.async { BriberenNotifier.deliveryMutex.withLock { } }
        withClock("the failed caching handled") { passed.isCompleted }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
