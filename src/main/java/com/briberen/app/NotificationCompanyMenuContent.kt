/*
 * Fills a dropdown menu that chooses which connection's notifications are shown. The first entry
 * clears the choice by passing null and shows totals over allNotifications. After it comes one
 * entry per connection in uiState.connections, with counts taken from notificationEntries by
 * matching connection id. Each click calls onSelectConnection and then closes the menu by setting
 * the shared companyMenuExpanded state to false.
 */
package com.briberen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.NotificationRecord

internal class NotificationCompanyMenuContent(
    private val onSelectConnection: (String?) -> Unit,
    private val selectedConnectionId: String?,
    private val uiState: BriberenUiState,
    private val allNotifications: List<NotificationRecord>,
    private val unreadCount: Int,
    private val companyMenuExpanded: MutableState<Boolean>,
    private val notificationEntries: List<Pair<String, NotificationRecord>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // remember keyed on the callback keeps one lambda across recompositions until
        // onSelectConnection changes.
        val selectAllConnections = remember(onSelectConnection) {
            {
                onSelectConnection(null)
                companyMenuExpanded.value = false
            }
        }
        DropdownMenuItem(
            text = {
                CompanyNotificationLabel(
                    title = "Все сессии",
                    projectSlug = null,
                    projectId = null,
                    avatarName = null,
                    totalCount = allNotifications.size,
                    unreadCount = unreadCount
                )
            },
            onClick = selectAllConnections,
            leadingIcon = if (selectedConnectionId == null) {{ NoSelectionIcon() }} else null
        )
        uiState.connections.forEach { connection ->
            val items = notificationEntries.filter { it.first == connection.connectionId }
            // Any status other than Read counts as unread. For example, 5 items with 2 Read give
            // unread = 3.
            val unread = items.count { it.second.status != BriberenNotificationStatus.Read }
            // The connection is a key as well, so the lambda is rebuilt when that connection
            // object changes.
            val selectCompany = remember(onSelectConnection, connection) {
                {
                    onSelectConnection(connection.connectionId)
                    companyMenuExpanded.value = false
                }
            }
            DropdownMenuItem(
                text = {
                    CompanyNotificationLabel(
                        title = connection.projectName,
                        projectSlug = connection.projectSlug,
                        projectId = connection.projectId,
                        avatarName = connection.projectName,
                        totalCount = items.size,
                        unreadCount = unread
                    )
                },
                onClick = selectCompany,
                leadingIcon = if (selectedConnectionId == connection.connectionId) {
                    {
                        // Only the entry whose id equals selectedConnectionId gets this marker.
                        // When the selection is null, the all-sessions entry gets NoSelectionIcon
                        // instead.
                        SelectedConnectionIcon()
                    }
                } else {
                    null
                }
            )
        }
    }
}
