package com.briberen.app

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenHttpException
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.ClientCommandRecord
import com.briberen.app.data.NotificationRecord
import com.briberen.app.data.RealtimeConnectionState
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BriberenViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BriberenRepository(application.applicationContext)
    private val _uiState = MutableStateFlow(BriberenUiState())
    private companion object {
        private const val REALTIME_HEARTBEAT_INTERVAL_MS = 20_000L
        private const val REALTIME_RECONNECT_INITIAL_DELAY_MS = 1_000L
        private const val REALTIME_RECONNECT_MAX_DELAY_MS = 60_000L
    }

    private var heartbeatJob: Job? = null
    private var isUiActive = false
    private val realtimeReconnectJobs = ConcurrentHashMap<String, Job>()
    private val notificationRefreshJobs = ConcurrentHashMap<String, Job>()
    private suspend fun loadClientCommands(session: BriberenSession): List<ClientCommandRecord> =
        try {
            // A successful refresh clears any earlier catalog error for this connection.
            repository.refreshClientCommands(session).also {
                _uiState.update { state ->
                    state.copy(commandCatalogErrorsByConnection = state.commandCatalogErrorsByConnection - session.connectionId)
                }
            }
        } catch (e: BriberenHttpException) {
            // Only 401/403 are absorbed: the catalog becomes empty and a per-connection message is
            // stored. Other statuses reach the caller.
            if (e.statusCode == 401 || e.statusCode == 403) {
                val message = "Backend отклонил клиентскую сессию только для каталога команд (HTTP ${e.statusCode})."
                _uiState.update { state ->
                    state.copy(commandCatalogErrorsByConnection = state.commandCatalogErrorsByConnection + (session.connectionId to message))
                }
                emptyList()
            } else {
                throw e
            }
        }



    private fun updateRealtimeState(
        session: BriberenSession,
        connectionState: RealtimeConnectionState,
        serverTime: String? = null,
        errorMessage: String? = null,
        clearError: Boolean = false,
    ) {
        Log.i("BriberenRealtime", "Transport state: $connectionState")
        _uiState.update { current ->
            val stillSaved = current.connections.any {
                it.connectionId == session.connectionId && it.userToken == session.userToken
            }
            // Drops late transport updates for a connection that was removed or re-saved with a
            // different token.
            if (!stillSaved) return@update current
            val isCurrentSession = current.session?.connectionId == session.connectionId
            current.copy(
                connectionStatesByConnection = current.connectionStatesByConnection + (session.connectionId to connectionState),
                connectionState = if (isCurrentSession) connectionState else current.connectionState,
                lastServerTime = if (isCurrentSession && !serverTime.isNullOrBlank()) serverTime else current.lastServerTime,
                errorMessage = when {
                    !isCurrentSession -> current.errorMessage
                    clearError -> null
                    else -> errorMessage
                        ?: current.errorMessage
                },
            )
        }
    }

    private fun List<NotificationRecord>.sortedByNewestFirst(): List<NotificationRecord> =
        sortedWith(
            compareByDescending<NotificationRecord> { runCatching { parseServerInstant(it.createdAt) }.getOrDefault(Instant.EPOCH) }
        )

    private fun parseServerInstant(rawValue: String): Instant {
        // Rewrites server timestamps into ISO-8601 form: the first space becomes "T", a bare hour
        // offset "+05" becomes "+05:00", and a compact "+0530" becomes "+05:30".
        val normalized = rawValue.trim().replaceFirst(" ", "T").replace(Regex("([+-]\\d{2})$"), "$1:00").replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
        // Values without an offset fall through to Instant.parse. If that also fails it throws,
        // and sortedByNewestFirst catches it.
        return runCatching { OffsetDateTime.parse(normalized).toInstant() }.getOrElse { Instant.parse(normalized) }
    }

    private fun startHeartbeat() {
        // At most one heartbeat loop runs.
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = viewModelScope.launch {
            while (true) {
                // The first ping is sent one interval after start, not immediately.
                delay(REALTIME_HEARTBEAT_INTERVAL_MS)
                repository.sendRealtimePing()
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun scheduleRealtimeReconnect(session: BriberenSession) {
        if (!isUiActive || realtimeReconnectJobs.containsKey(session.connectionId)) return
        // Retries with exponential backoff while the UI is active and the session is still saved.
        val job = viewModelScope.launch {
            var delayMs = REALTIME_RECONNECT_INITIAL_DELAY_MS
            while (isUiActive) {
                val stillActive = repository.getSavedSessions().any {
                    it.connectionId == session.connectionId && it.userToken == session.userToken
                }
                // The loop ends once the UI goes inactive or the session is no longer saved.
                if (!stillActive) break
                delay(delayMs)
                if (isUiActive) connectRealtime(session)
                // Delays run 1s, 2s, 4s, 8s, 16s, 32s, then stay at the 60s cap.
                delayMs = (delayMs * 2).coerceAtMost(REALTIME_RECONNECT_MAX_DELAY_MS)
            }
            realtimeReconnectJobs.remove(session.connectionId)
        }
        // The job starts before it is registered. If another job registered first, this one is
        // cancelled so each connection keeps at most one.
        if (realtimeReconnectJobs.putIfAbsent(session.connectionId, job) != null) job.cancel()
    }

    private fun stopRealtimeReconnect(connectionId: String) {
        realtimeReconnectJobs.remove(connectionId)?.cancel()
    }

    private fun stopAllRealtimeReconnects() {
        realtimeReconnectJobs.values.forEach(Job::cancel)
        realtimeReconnectJobs.clear()
    }

    private fun refreshNotificationsAfterRealtimeReconnect(session: BriberenSession) {
        val currentJob = notificationRefreshJobs[session.connectionId]
        // A refresh still running for this connection is not duplicated.
        if (currentJob?.isActive == true) return
        notificationRefreshJobs[session.connectionId] = viewModelScope.launch {
            runCatching { repository.refreshNotifications(session) }.onFailure { initialException ->
                handleRequestFailure(session, initialException)
            }
        }
    }
}
