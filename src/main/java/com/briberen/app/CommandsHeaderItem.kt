/*
 * Shows a full-width outlined button that summarises the selected company and its command entries,
 * and opens a dropdown for choosing which connection's commands to show. The open/closed flag is
 * remembered here and passed to ConnectionDropdownContent, so a choice in the menu can close it.
 * The chosen connection is only reported through onSelectConnection, so the caller owns
 * selectedConnectionId and passes it back in on the next composition.
 */
package com.briberen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briberen.app.data.ClientCommandRecord

@Composable
fun LazyItemScope.CommandsHeaderItem(
    selectedCompanyName: String?,
    commandEntries: List<Pair<String, ClientCommandRecord>>,
    onSelectConnection: (String?) -> Unit,
    selectedConnectionId: String?,
    state: BriberenUiState,
) {
    // Lives only while this lazy item is composed, so the menu starts closed again when the item
    // is recomposed from scratch after scrolling back into view.
    val expanded = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        ) {
            CommandsEntriesContent(selectedCompanyName, commandEntries)
        }
        // Sits in the same Box as the button so the menu opens from the button's top-start corner;
        // dismissing it by tapping outside only closes it and leaves the selection unchanged.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            ConnectionDropdownContent(
                selectedConnectionId = selectedConnectionId,
                state = state,
                onSelectConnection = onSelectConnection,
                expanded = expanded,
            )
        }
    }
}
