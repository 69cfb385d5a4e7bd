/*
 * Reconciles the UI state with a new list of saved sessions. Reconnect jobs and every
 * per-connection map or set are pruned to the live connection ids, and the cached inbox is
 * reloaded for those ids. Sessions without a recorded state get Connecting or Idle depending on
 * isUiActive. The inbox is restored from the repository both before and after the state update.
 */
package com.briberen.app

import com.briberen.app.data.BriberenSession
import com.briberen.app.data.RealtimeConnectionState
import kotlinx.coroutines.flow.update

internal suspend fun BriberenViewModel.syncConnectionSessions(sessions: List<BriberenSession>) {
    repository.restoreInbox()
    val liveConnectionIds = sessions.map { it.connectionId }.toSet()

    // Only the reconnect jobs of connections missing from the new list are stopped; live ones keep
    // running.
    realtimeReconnectJobs.keys
        .filter { it !in liveConnectionIds }
        .forEach { stopRealtimeReconnect(it) }

    _uiState.update { current ->
        val cachedInbox = repository.cachedInbox()
            .filterKeys { it in liveConnectionIds }
            .mapValues { (_, notifications) -> notifications.sortedByNewestFirst() }

        val connectionStates = current.connectionStatesByConnection
            .filterKeys { it in liveConnectionIds }
            .toMutableMap()
        // Existing states of surviving connections are kept, and only new ids get an initial
        // state. For example, a newly added session while the UI is inactive starts as Idle.
        sessions
            .filter { it.connectionId !in current.connectionStatesByConnection.keys }
            .forEach { session ->
                connectionStates[session.connectionId] = if (isUiActive) {
                    RealtimeConnectionState.Connecting
                } else {
                    RealtimeConnectionState.Idle
                }
            }

        current.copy(
            connections = sessions,
            notificationsByConnection = cachedInbox,
            connectionStatesByConnection = connectionStates,
            companyCategoriesByConnection = current.companyCategoriesByConnection.filterKeys {
                it in liveConnectionIds
            },
            companyServicesByConnection = current.companyServicesByConnection.filterKeys {
                it in liveConnectionIds
            },
            commandsByConnection = current.commandsByConnection.filterKeys {
                it in liveConnectionIds
            },
            commandCatalogErrorsByConnection = current.commandCatalogErrorsByConnection.filterKeys {
                it in liveConnectionIds
            },
            loadingCompanyConnectionIds = current.loadingCompanyConnectionIds.filterTo(mutableSetOf()) {
                it in liveConnectionIds
            },
        )
    }
    repository.restoreInbox()
}
