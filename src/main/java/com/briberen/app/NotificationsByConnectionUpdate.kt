/*
 * Replaces the per-connection notification map in the UI state with the given one. Connections not
 * currently listed are dropped, and each list is sorted newest first. The active session's
 * notification list is then refreshed from the filtered map.
 */
package com.briberen.app

import com.briberen.app.data.NotificationRecord
import kotlinx.coroutines.flow.update

internal suspend fun BriberenViewModel.applyNotificationsByConnection(
    notificationsByConnection: Map<String, List<NotificationRecord>>,
) {
    _uiState.update { current ->
        val connectionIds = current.connections.map { it.connectionId }.toSet()
        val filtered = notificationsByConnection
            .filter { (connectionId, _) -> connectionId in connectionIds }
            .mapValues { (_, notifications) -> notifications.sortedByNewestFirst() }
        // notifications is empty when there is no active session or the session has no
        // entry.
        current.copy(
            notificationsByConnection = filtered,
            notifications = current.session?.connectionId?.let { filtered[it] } ?: emptyList(),
        )
    }
}
