/*
 * Makes a session the active one, or clears it when the session is null, and rebuilds the UI state
 * to match. A null session stops the heartbeat and all reconnect loops, then empties every
 * per-connection collection. Otherwise the saved connections and cached inbox are loaded and the
 * connection state is chosen. A refresh is then attempted and realtime connections are started
 * where needed.
 */
package com.briberen.app

import com.briberen.app.data.BriberenSession
import com.briberen.app.data.RealtimeConnectionState
import kotlinx.coroutines.flow.update

internal suspend fun BriberenViewModel.switchSession(session: BriberenSession?) {
    // This is true when the connection id or user token differs from the previous session. It must
    // be computed before currentSession is overwritten below.
    val resetTransport = currentSession?.connectionId != session?.connectionId ||
        currentSession?.userToken != session?.userToken
    currentSession = session
    if (session == null) {
        stopHeartbeat()
        stopAllRealtimeReconnects()
        _uiState.update {
            it.copy(
                errorMessage = null,
                isHydrating = false,
                session = null,
                connectionState = RealtimeConnectionState.Idle,
                connections = emptyList(),
                companyCategories = emptyList(),
                notifications = emptyList(),
                notificationsByConnection = emptyMap(),
                connectionStatesByConnection = emptyMap(),
                projects = emptyList(),
                companyCategoriesByConnection = emptyMap(),
                companyServicesByConnection = emptyMap(),
                commandsByConnection = emptyMap(),
                commandCatalogErrorsByConnection = emptyMap(),
                loadingCompanyConnectionIds = emptySet(),
            )
        }
        return
    }
    val connections = repository.getSavedSessions()
    _uiState.update {
        it.copy(
            isHydrating = false,
            baseUrlInput = BriberenServerConfig.baseUrl,
            session = session,
            connections = connections,
            notifications = repository.cachedInbox()[session.connectionId].orEmpty().sortedByNewestFirst(),
            connectionState = when {
                // When the transport is unchanged and the UI is active, the last known state for
                // this connection is kept, falling back to the global state. For example,
                // switching to a new token while active yields Connecting, and a blank token
                // yields Idle.
                !resetTransport && isUiActive ->
                    it.connectionStatesByConnection[session.connectionId] ?: it.connectionState
                !isUiActive -> RealtimeConnectionState.Idle
                session.userToken.isNotBlank() -> RealtimeConnectionState.Connecting
                else -> RealtimeConnectionState.Idle
            },
            connectionStatesByConnection = it.connectionStatesByConnection + (
                session.connectionId to when {
                    // This makes the same choice as for connectionState and records it under this
                    // connection id.
                    !resetTransport && isUiActive ->
                        it.connectionStatesByConnection[session.connectionId] ?: it.connectionState
                    !isUiActive -> RealtimeConnectionState.Idle
                    session.userToken.isNotBlank() -> RealtimeConnectionState.Connecting
                    else -> RealtimeConnectionState.Idle
                }
                ),
        )
    }
    // A failed refresh goes to handleRequestFailure instead of propagating, so
    // connectRealtimeForAllIfNeeded still runs.
    runCatching {
        refreshFromSession(session)
    }.onFailure { error ->
        handleRequestFailure(session, error)
    }
    connectRealtimeForAllIfNeeded()
}
