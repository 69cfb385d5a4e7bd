/*
 * Lists the commands offered by the shown connections and lets one be run. Each command is paired
 * with its connection id, so a run goes to the right connection. Those pairs feed the service and
 * category options, the filtered visible list and the grouped catalog. Connection and filter
 * choices go back up through callbacks, with the pickers' "all" entries returned as null. While
 * any command runs, every run button is disabled, and the result comes back in BriberenUiState as
 * a dialog.
 */
package com.briberen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.ClientCommandRecord
import com.briberen.app.ui.theme.AppBackground
import com.briberen.app.ui.theme.AppDanger
import com.briberen.app.ui.theme.AppSurface
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted

/**
 * The commands section: the connection menu, service and category pickers, then the catalog as
 * service → category → command. One command runs at a time; its result shows in a dialog.
 */
@Composable
internal fun CommandsScreen(
    state: BriberenUiState,
    selectedConnectionId: String?,
    onConnectionChange: (String?) -> Unit,
    selectedServiceId: String?,
    onServiceChange: (String?) -> Unit,
    selectedCategoryId: String?,
    onCategoryChange: (String?) -> Unit,
    onExecuteCommand: (String, String) -> Unit,
    onDismissCommandResult: () -> Unit,
) {
    // A null selection shows every connection, the same rule the dashboard uses.
    val shownConnections = state.connections.filter { selectedConnectionId == null || it.connectionId == selectedConnectionId }
    // Keeping the connection id beside each command lets commands with the same id on different
    // connections stay apart.
    val commandEntries = shownConnections.flatMap { connection ->
        state.commandsByConnection[connection.connectionId].orEmpty().map { connection.connectionId to it }
    }
    // Options are deduplicated by service id, so the first name seen for an id wins and the order
    // follows first appearance.
    val serviceOptions = commandEntries.map { it.second.serviceId to it.second.serviceName }.distinctBy { it.first }
    // Category options narrow to the chosen service, so only categories with commands under that
    // service are offered.
    val categoryOptions = commandEntries
        .filter { selectedServiceId == null || it.second.serviceId == selectedServiceId }
        .map { it.second.categoryId to it.second.categoryName }
        .distinctBy { it.first }
    val visibleEntries = commandEntries
        .filter { selectedServiceId == null || it.second.serviceId == selectedServiceId }
        .filter { selectedCategoryId == null || it.second.categoryId == selectedCategoryId }
    // Each shown connection adds at most one catalog error line.
    val catalogErrors = shownConnections.mapNotNull { connection ->
        state.commandCatalogErrorsByConnection[connection.connectionId]
    }
    // The running flag covers all connections, so one command at a time may run in the whole app,
    // not per connection.
    val isRunning = state.executingCommandName != null

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text("Команды", style = MaterialTheme.typography.headlineSmall, color = AppText)
        }
        item {
            // The header shows projectName, falling back to projectId, and shows the "all" text
            // when the selection matches no loaded connection.
            CommandsHeaderItem(
                selectedCompanyName = state.connections.firstOrNull { it.connectionId == selectedConnectionId }
                    ?.let { it.projectName ?: it.projectId },
                commandEntries = commandEntries,
                onSelectConnection = onConnectionChange,
                selectedConnectionId = selectedConnectionId,
                state = state,
            )
        }
        item {
            FilterRowItem(
                activeServiceLabel = serviceOptions.firstOrNull { it.first == selectedServiceId }?.second,
                serviceOptions = listOf("" to "Все сервисы") + serviceOptions,
                onServiceFilterChange = { onServiceChange(it.ifEmpty { null }) },
                activeCategoryLabel = categoryOptions.firstOrNull { it.first == selectedCategoryId }?.second,
                categoryOptions = listOf("" to "Все категории") + categoryOptions,
                onCategoryFilterChange = { onCategoryChange(it.ifEmpty { null }) },
            )
        }
        items(catalogErrors) { message ->
            Text(message, style = MaterialTheme.typography.bodySmall, color = AppDanger)
        }
        state.executingCommandName?.let { name ->
            item {
                Text("Выполняется: $name", style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
            }
        }
        if (visibleEntries.isEmpty()) {
            item {
                Text(
                    "Команд нет",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppTextMuted,
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            }
        }
        // groupBy keeps the order in which services first appear. Grouping is by name, so services
        // with the same name on different connections share one heading.
        visibleEntries.groupBy { it.second.serviceName }.forEach { (serviceName, serviceEntries) ->
            item {
                Text(serviceName, style = MaterialTheme.typography.titleMedium, color = AppText)
            }
            // Within a service, categories are grouped the same way, by name and in
            // first-appearance order.
            serviceEntries.groupBy { it.second.categoryName }.forEach { (categoryName, categoryEntries) ->
                item {
                    Text(categoryName, style = MaterialTheme.typography.labelLarge, color = AppTextMuted)
                }
                // The connection id comes from the pair, so the run is sent to the connection that
                // offered the command.
                items(categoryEntries) { (connectionId, command) ->
                    CommandRow(
                        command = command,
                        enabled = !isRunning,
                        onRun = { onExecuteCommand(connectionId, command.id) },
                    )
                }
            }
        }
    }

    // The dialog stays up while a result is held. Both an outside tap and the close button call
    // onDismissCommandResult, which must clear it.
    state.commandExecutionResult?.let { result ->
        AlertDialog(
            onDismissRequest = onDismissCommandResult,
            confirmButton = {
                TextButton(onClick = onDismissCommandResult) {
                    Text("Закрыть")
                }
            },
            title = { Text(result.commandName) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(if (result.success) "Выполнено" else "Ошибка", color = if (result.success) AppText else AppDanger)
                    Text(result.message)
                    result.details?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    result.output?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    // This notice is added only when the result is flagged as truncated.
                    if (result.truncated) {
                        Text("Вывод сокращён", style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
                    }
                }
            },
        )
    }
}

@Composable
private fun CommandRow(command: ClientCommandRecord, enabled: Boolean, onRun: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppSurface)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(command.name, style = MaterialTheme.typography.labelLarge, color = AppText)
            command.description?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
            }
        }
        // The disabled button still shows, so the list does not change shape while a command runs.
        Button(onClick = onRun, enabled = enabled) {
            Text("Выполнить")
        }
    }
}

/**
 * The header button's content: the chosen connection (or all) and how many commands it offers.
 */
@Composable
internal fun RowScope.CommandsEntriesContent(
    selectedCompanyName: String?,
    commandEntries: List<Pair<String, ClientCommandRecord>>,
) {
    // The weight needs the RowScope receiver; it lets the text take the free width and pushes the
    // arrow to the end.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            selectedCompanyName ?: "Все подключения",
            style = MaterialTheme.typography.bodyMedium,
            color = AppText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text("Команд: ${commandEntries.size}", style = MaterialTheme.typography.labelSmall, color = AppTextMuted)
    }
    Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = AppTextMuted)
}

@Composable
internal fun ConnectionSessionLabel(session: BriberenSession, commandCount: Int) {
    Column {
        // Unlike connectionTitle, this skips projectSlug and goes straight from projectName to
        // projectId.
        Text(session.projectName ?: session.projectId, style = MaterialTheme.typography.bodyMedium)
        Text("Команд: $commandCount", style = MaterialTheme.typography.labelSmall)
    }
}
