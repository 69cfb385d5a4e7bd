/*
 * Turns realtime client callbacks for one session into view-model actions: state updates, catalog
 * and project refreshes, notification caching and reconnect scheduling. Network work runs in
 * viewModelScope coroutines, and any Throwable from it goes to handleRequestFailure; state
 * callbacks act directly on the calling thread. A close or a failure sets the state and schedules
 * a reconnect, while a ready session stops reconnecting, starts the heartbeat and refreshes
 * notifications. Notifications naming another project or recipient are dropped, and blank ids are
 * filled from the session before caching.
 */
package com.briberen.app

import android.util.Log

import androidx.lifecycle.viewModelScope

import com.briberen.app.data.BriberenHttpException
import com.briberen.app.data.BriberenRealtimeClient
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.NotificationRecord
import com.briberen.app.data.RealtimeConnectionState

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RealtimeListener(
    private val session: BriberenSession,
    private val viewModel: BriberenViewModel,
) : BriberenRealtimeClient.Listener {

    override val recipientId: String = session.userId

    override fun onCatalogChanged() {
        viewModel.viewModelScope.launch {
            try {
                viewModel.refreshCompanyCatalog(session)
            } catch (e: Throwable) {
                viewModel.handleRequestFailure(session, e)
            }
        }
    }

    /**
     * Projects are refreshed before the catalog, so a failure in the project refresh skips the
     * catalog refresh.
     */
    override fun onSessionsChanged() {
        viewModel.viewModelScope.launch {
            try {
                viewModel.repository.refreshProjects(session)
                viewModel.refreshCompanyCatalog(session)
            } catch (e: Throwable) {
                viewModel.handleRequestFailure(session, e)
            }
        }
    }

    /**
     * A 401 goes through the shared failure handler as an HTTP error. A 403 stops reconnecting and
     * sets Error without scheduling a retry. Any other code goes through onFailure, which does
     * schedule a reconnect.
     */
    override fun onHandshakeFailure(statusCode: Int) {
        when (statusCode) {
            401 -> viewModel.viewModelScope.launch {
                viewModel.handleRequestFailure(
                    session,
                    BriberenHttpException(401, "Сессия завершена. Войдите снова."),
                )
            }

            403 -> {
                viewModel.stopRealtimeReconnect(session.connectionId)
                viewModel.updateRealtimeState(
                    session,
                    RealtimeConnectionState.Error,
                    errorMessage = "Нет доступа к WebSocket компании (HTTP 403).",
                )
            }

            else -> onFailure("Не удалось подключиться к серверу (HTTP $statusCode).")
        }
    }

    override fun onConnecting() {
        viewModel.updateRealtimeState(session, RealtimeConnectionState.Connecting)
    }

    /**
     * Stopping reconnects first keeps a pending retry from running against a session that is
     * already ready.
     */
    override fun onSessionReady(projectId: String, serverTime: String) {
        viewModel.stopRealtimeReconnect(session.connectionId)
        viewModel.updateRealtimeState(
            session,
            RealtimeConnectionState.Ready,
            serverTime = serverTime,
        )
        viewModel.startHeartbeat()
        viewModel.refreshNotificationsAfterRealtimeReconnect(session)
    }

    override fun onNotificationCreated(notification: NotificationRecord) {
        // A notification is dropped only when a field is non-blank and differs from the session.
        // For example, projectId "" passes, but projectId "p2" against session project "p1"
        // returns.
        if (
            (notification.projectId.isNotBlank() && notification.projectId != session.projectId) ||
            (notification.recipientId.isNotBlank() && notification.recipientId != session.userId)
        ) {
            return
        }
        // Delivery is acknowledged synchronously on the callback thread, before the coroutine
        // caches the notification.
        viewModel.repository.sendRealtimeDelivered(session.connectionId, notification.id)
        viewModel.viewModelScope.launch {
            try {
                val normalizedNotification = notification.copy(
                    projectId = notification.projectId.ifBlank { session.projectId },
                    recipientId = notification.recipientId.ifBlank { session.userId },
                )
                // The record returned by the cache, not the incoming one, is what the alert and
                // the in-memory list receive.
                val stored = viewModel.repository.cacheNotification(session, normalizedNotification)
                viewModel.notifier.showAlert(
                    notification = stored,
                    notificationStore = viewModel.notificationStore,
                    connectionId = session.connectionId,
                )
                viewModel.upsertNotification(stored, session.connectionId)
                // Only report the status when this session is the one currently shown.
                viewModel._uiState.update {
                    if (it.session?.connectionId == session.connectionId) {
                        it.copy(
                            infoMessage = "Получено уведомление от ${session.projectName ?: session.projectId}.",
                        )
                    } else {
                        it
                    }
                }
            } catch (e: Throwable) {
                viewModel.handleRequestFailure(session, e)
            }
        }
    }

    override fun onNotificationRead(notificationId: String, readAt: String?) {
        viewModel.markNotificationReadLocally(session.connectionId, notificationId, readAt)
    }

    /**
     * Each pong re-marks the session as Ready with the server's latest time.
     */
    override fun onPong(serverTime: String) {
        viewModel.updateRealtimeState(
            session,
            RealtimeConnectionState.Ready,
            serverTime = serverTime,
        )
    }

    /**
     * Acks need no handling here.
     */
    override fun onAck(event: String, id: String) = Unit

    /**
     * The server's message is not logged, and the connection state is left unchanged.
     */
    override fun onProtocolError(message: String) {
        Log.w("BriberenRealtime", "Server rejected an application message; transport remains open.")
    }

    override fun onClosed(code: Int, reason: String) {
        viewModel.updateRealtimeState(
            session,
            RealtimeConnectionState.Disconnected,
            errorMessage = if (reason.isBlank()) "Realtime connection closed." else "Realtime connection closed: $reason",
        )
        // The state is set to Disconnected before the reconnect is scheduled, with the reason
        // appended only when it is non-blank.
        viewModel.scheduleRealtimeReconnect(session)
    }

    /**
     * This is also reached from onHandshakeFailure for status codes other than 401 and 403.
     */
    override fun onFailure(message: String) {
        viewModel.updateRealtimeState(
            session,
            RealtimeConnectionState.Error,
            errorMessage = message,
        )
        viewModel.scheduleRealtimeReconnect(session)
    }
}
