/*
 * Shows the Center dashboard for the connection picked in the chip row, or for every connection
 * when none is picked. Connections are filtered once by selectedConnectionId, and their
 * notifications are flattened into one list for the summary card. Each shown connection then gets
 * its own card with its realtime state and counts. The chips and buttons only call back to the
 * caller, which owns the selection and the navigation.
 */
package com.briberen.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.RealtimeConnectionState
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted

/**
 * Dashboard of one connection, or of all when selectedConnectionId is null: realtime state, last
 * server time, notification totals and unread counts.
 */
@Composable
internal fun CloudStatusScreen(
    state: BriberenUiState,
    selectedConnectionId: String?,
    onConnectionChange: (String?) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenCompanies: () -> Unit,
    onRetryConnections: () -> Unit,
) {
    // An id that names no loaded connection leaves this list empty, so no connection cards are
    // drawn and the "no connections" card appears.
    val shownConnections = state.connections.filter {
        selectedConnectionId == null || it.connectionId == selectedConnectionId
    }
    // A connection with no stored notifications adds nothing. For example, lists of 3 and 2 give a
    // total of 5.
    val shownNotifications = shownConnections.flatMap { state.notificationsByConnection[it.connectionId].orEmpty() }

    PageColumn {
        PageHeader("Центр")
        // Chips appear only with two or more connections; with a single connection the selection
        // stays as it is.
        if (state.connections.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The "all" chip sends null, which clears the connection filter.
                FilterChip(
                    selected = selectedConnectionId == null,
                    onClick = { onConnectionChange(null) },
                    label = { Text("Все") },
                )
                state.connections.forEach { connection ->
                    FilterChip(
                        selected = selectedConnectionId == connection.connectionId,
                        onClick = { onConnectionChange(connection.connectionId) },
                        label = { Text(connectionTitle(connection)) },
                    )
                }
            }
        }

        SurfaceCard {
            Text("Сводка", style = MaterialTheme.typography.titleMedium, color = AppText)
            Text(
                "Всего: ${shownNotifications.size}",
                style = MaterialTheme.typography.bodyLarge,
                color = AppText,
            )
            // Unread means any status other than Read, so Accepted, Sent and Delivered all count.
            // For example, statuses Sent, Read and Delivered give 2.
            Text(
                "Непрочитанных: ${shownNotifications.count { it.status != BriberenNotificationStatus.Read }}",
                style = MaterialTheme.typography.bodyLarge,
                color = AppText,
            )
            // The server time is one value for the whole state, not per connection, so it does not
            // change with the chip selection.
            Text(
                "Время сервера: ${formatAbsolute(state.lastServerTime)}",
                style = MaterialTheme.typography.bodySmall,
                color = AppTextMuted,
            )
            OutlinedButton(onClick = onOpenNotifications, modifier = Modifier.fillMaxWidth()) {
                Text("Открыть уведомления")
            }
        }

        if (shownConnections.isEmpty()) {
            SurfaceCard {
                Text("Нет подключений", style = MaterialTheme.typography.bodyLarge, color = AppTextMuted)
            }
        }
        shownConnections.forEach { connection ->
            val notifications = state.notificationsByConnection[connection.connectionId].orEmpty()
            // A connection with no recorded realtime state is shown as not connected.
            val connectionState = state.connectionStatesByConnection[connection.connectionId]
                ?: RealtimeConnectionState.Idle
            SurfaceCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        connectionTitle(connection),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = AppText,
                    )
                    DetailBadge(label(connectionState))
                }
                // These counts cover only this connection's own notifications, whereas the summary
                // card above adds up every shown connection.
                Text(
                    "Уведомлений: ${notifications.size} · непрочитанных: " +
                        "${notifications.count { it.status != BriberenNotificationStatus.Read }}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppTextMuted,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedButton(onClick = onOpenCompanies, modifier = Modifier.weight(1f)) {
                Text("Компании")
            }
            // The retry button only calls back; what is retried is up to the caller.
            OutlinedButton(onClick = onRetryConnections, modifier = Modifier.weight(1f)) {
                Text("Повторить")
            }
        }
    }
}
