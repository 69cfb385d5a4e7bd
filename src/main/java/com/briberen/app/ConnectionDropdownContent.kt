/*
 * Fills the connection dropdown with an entry that clears the filter, followed by one entry per
 * connection in state, each labelled with its command count. Every click first reports the choice
 * through onSelectConnection and then closes the menu by writing to the shared expanded flag.
 */
package com.briberen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.ConnectionDropdownContent(
    selectedConnectionId: String?,
    state: BriberenUiState,
    onSelectConnection: (String?) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The "all connections" entry passes null and carries the check mark when no connection is
    // selected.
    DropdownMenuItem(
        text = { Text("Все подключения") },
        onClick = {
            onSelectConnection(null)
            expanded.value = false
        },
        trailingIcon = if (selectedConnectionId == null) {
            { Text("✓") }
        } else {
            null
        },
    )
    state.connections.forEach { session ->
        val commandCount = state.commandsByConnection[session.connectionId].orEmpty().size
        DropdownMenuItem(
            text = { ConnectionSessionLabel(session, commandCount) },
            onClick = {
                onSelectConnection(session.connectionId)
                expanded.value = false
            },
            trailingIcon = if (selectedConnectionId == session.connectionId) {
                { Text("✓") }
            } else {
                null
            },
        )
    }
}
