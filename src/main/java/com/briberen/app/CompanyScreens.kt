/*
 * Three Compose screens manage saved connections: a list that opens, deletes and adds connections,
 * a detail view of one connection with its services and notification categories, and a form for
 * signing in again. None of them changes data itself; every action leaves through a callback, and
 * everything shown comes from BriberenUiState plus the values the caller passes. A connection's
 * realtime state is looked up by connection id and falls back to Idle. A connection counts as
 * active when its id equals the current session's. Form text is held in rememberSaveable state, so
 * it survives recreation of the screen.
 */
package com.briberen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.NotificationCategoryRecord
import com.briberen.app.data.RealtimeConnectionState
import com.briberen.app.data.ServiceRecord
import com.briberen.app.ui.theme.AppBlue
import com.briberen.app.ui.theme.AppDanger
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted

/**
 * The saved connections, each opening its detail screen, and a form that adds one more.
 */
@Composable
internal fun CompaniesScreen(
    state: BriberenUiState,
    onBack: () -> Unit,
    onAddCompany: (String, String, String) -> Unit,
    onDeleteCompany: (String) -> Unit,
    onRetryConnections: () -> Unit,
    onSelectCompany: (String) -> Unit,
) {
    // The add form's text is local to this screen. It is cleared right after onAddCompany is
    // called, whatever that call leads to.
    var company by rememberSaveable { mutableStateOf("") }
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    PageColumn {
        PageHeader("Компании", onBack)
        // The placeholder card and the loop below never both draw anything, because with no
        // connections the loop has nothing to iterate.
        if (state.connections.isEmpty()) {
            SurfaceCard {
                Text("Нет подключений", style = MaterialTheme.typography.bodyLarge, color = AppTextMuted)
            }
        }
        // Connections with no entry in connectionStatesByConnection are still listed, showing the
        // Idle label instead of being skipped.
        state.connections.forEach { connection ->
            val connectionState = state.connectionStatesByConnection[connection.connectionId]
                ?: RealtimeConnectionState.Idle
            // The whole card opens the connection through onSelectCompany, while the delete button
            // inside it has its own click handler.
            SurfaceCard(modifier = Modifier.clickable { onSelectCompany(connection.connectionId) }) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(connectionTitle(connection), style = MaterialTheme.typography.titleMedium, color = AppText)
                        // The active connection, whose id matches the session's, gets an "Активная
                        // · " prefix before its state label. Every other connection shows the
                        // label alone.
                        Text(
                            if (connection.connectionId == state.session?.connectionId) {
                                "Активная · ${label(connectionState)}"
                            } else {
                                label(connectionState)
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = AppTextMuted,
                        )
                    }
                    // Delete is disabled while the state is busy, so a second operation cannot
                    // start from this row until the current one ends.
                    TextButton(
                        onClick = { onDeleteCompany(connection.connectionId) },
                        enabled = !state.isBusy,
                        colors = ButtonDefaults.textButtonColors(contentColor = AppDanger),
                    ) {
                        Text("Удалить")
                    }
                }
            }
        }
        // The refresh button is offered only when at least one connection exists.
        if (state.connections.isNotEmpty()) {
            OutlinedButton(onClick = onRetryConnections, modifier = Modifier.fillMaxWidth()) {
                Text("Обновить подключения")
            }
        }
        SurfaceCard {
            Text("Добавить компанию", style = MaterialTheme.typography.titleMedium, color = AppText)
            // The server field is hidden here, so the empty server value and the no-op handler are
            // never seen. onAddCompany receives only company, login and password.
            CredentialFields(
                showServer = false,
                server = "",
                onServerChange = {},
                company = company,
                onCompanyChange = { company = it },
                login = login,
                onLoginChange = { login = it },
                password = password,
                onPasswordChange = { password = it },
            )
            // The fields are reset as soon as the callback returns. If the callback only starts
            // asynchronous work, the form is already empty while that work runs.
            BusyButton(
                text = "Добавить",
                isBusy = state.isBusy,
                onClick = {
                    onAddCompany(company, login, password)
                    company = ""
                    login = ""
                    password = ""
                },
            )
        }
    }
}

/**
 * Groups the categories under their services; categories whose service is not listed come last
 * under "Без сервиса".
 */
private fun groupCategoriesByService(
    services: List<ServiceRecord>,
    categories: List<NotificationCategoryRecord>,
): List<CompanyServiceGroupUi> {
    // The ids go into a set, so the ungrouped check below is one lookup per category instead of a
    // scan over all services.
    val serviceIds = services.map { it.id }.toSet()
    // Groups keep the order of services, and each one filters the full category list. A service
    // without categories still gets an empty group, and a repeated service id would get the same
    // categories twice.
    val groups = services.map { service ->
        CompanyServiceGroupUi(
            id = service.id,
            name = service.name,
            description = service.description,
            categories = categories.filter { it.serviceId == service.id },
        )
    }
    // Example: services A and B with categories x (A), y (C) and z (B) give A[x], then B[z], then
    // the extra group holding y, because C is not among the listed services.
    val ungrouped = categories.filter { it.serviceId !in serviceIds }
    return if (ungrouped.isEmpty()) {
        groups
    } else {
        // The extra group is added only when some category is unmatched, and it always comes last,
        // with an empty id and no description.
        groups + CompanyServiceGroupUi(id = "", name = "Без сервиса", description = null, categories = ungrouped)
    }
}

/**
 * Shows one connection: its badges, its role, its actions, then its services with their
 * categories. The caller supplies the service and category lists and the loading flag; this screen
 * only groups and draws them.
 */
@Composable
internal fun CompanyDetailScreen(
    state: BriberenUiState,
    company: BriberenSession,
    categories: List<NotificationCategoryRecord>,
    services: List<ServiceRecord>,
    isLoading: Boolean,
    onBack: () -> Unit,
    onSync: () -> Unit,
    onMakeActive: () -> Unit,
    onEditCompany: () -> Unit,
    onDelete: () -> Unit,
) {
    // Both the active flag and the realtime state come from the shared UI state, not from the
    // company argument, so the badges follow changes to the session.
    val isActive = state.session?.connectionId == company.connectionId
    val connectionState = state.connectionStatesByConnection[company.connectionId] ?: RealtimeConnectionState.Idle
    // Grouping is recomputed from the passed lists on every recomposition.
    val groups = groupCategoriesByService(services, categories)

    PageColumn {
        PageHeader(connectionTitle(company), onBack)
        SurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isActive) DetailBadge("Активная")
                DetailBadge(label(connectionState))
            }
            company.projectRole?.let { role ->
                Text("Роль: $role", style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
            }
            // Only an inactive connection offers "make active". That button shares the isBusy gate
            // with delete.
            if (!isActive) {
                OutlinedButton(onClick = onMakeActive, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
                    Text("Сделать активной")
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Sync is gated by isLoading rather than isBusy, so it cannot be pressed again
                // while a load runs, yet it stays available during other busy work. Edit is never
                // disabled.
                OutlinedButton(onClick = onSync, enabled = !isLoading, modifier = Modifier.weight(1f)) {
                    Text("Синхронизировать")
                }
                OutlinedButton(onClick = onEditCompany, modifier = Modifier.weight(1f)) {
                    Text("Изменить")
                }
            }
            OutlinedButton(
                onClick = onDelete,
                enabled = !state.isBusy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AppDanger),
            ) {
                Text("Удалить компанию")
            }
        }

        Text("Сервисы", style = MaterialTheme.typography.titleMedium, color = AppText)
        // The spinner and the "Сервисов нет" text never appear together, and the empty text
        // appears only after loading has finished.
        if (isLoading) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = AppBlue)
                Text("Загрузка…", style = MaterialTheme.typography.bodyMedium, color = AppTextMuted)
            }
        } else if (groups.isEmpty()) {
            Text("Сервисов нет", style = MaterialTheme.typography.bodyMedium, color = AppTextMuted)
        }
        // Groups are drawn whether or not loading is in progress, so any lists already held stay
        // visible under the spinner.
        groups.forEach { group ->
            SurfaceCard {
                Text(group.name, style = MaterialTheme.typography.titleMedium, color = AppText)
                group.description?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
                }
                // A group without categories says so instead of showing a bare card. Every
                // category is preceded by a divider, including the first.
                if (group.categories.isEmpty()) {
                    Text("Категорий нет", style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
                }
                group.categories.forEach { category ->
                    DividerLine()
                    Text(category.name, style = MaterialTheme.typography.bodyLarge, color = AppText)
                    category.description?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
                    }
                }
            }
        }
    }
}

/**
 * Signs in again for one connection; the company field starts from the connection's slug.
 */
@Composable
internal fun CompanyConnectionEditScreen(
    state: BriberenUiState,
    company: BriberenSession,
    onBack: () -> Unit,
    onSave: (String, String, String, String, String) -> Unit,
) {
    // Keying rememberSaveable by connection id resets all four fields when the screen is shown for
    // a different connection. The server starts from the stored base URL and the company from the
    // slug, or empty when there is no slug. Login and password always start empty.
    var server by rememberSaveable(company.connectionId) { mutableStateOf(company.baseUrl) }
    var companyInput by rememberSaveable(company.connectionId) { mutableStateOf(company.projectSlug.orEmpty()) }
    var login by rememberSaveable(company.connectionId) { mutableStateOf("") }
    var password by rememberSaveable(company.connectionId) { mutableStateOf("") }

    PageColumn {
        PageHeader("Подключение", onBack)
        SurfaceCard {
            Text(connectionTitle(company), style = MaterialTheme.typography.titleMedium, color = AppText)
            Text(
                "Войдите заново, чтобы обновить данные подключения.",
                style = MaterialTheme.typography.bodySmall,
                color = AppTextMuted,
            )
            // When manual server entry is not allowed, the field is hidden, but server still holds
            // the stored base URL and is passed to onSave unchanged.
            CredentialFields(
                showServer = BriberenServerConfig.allowManualServerAddress,
                server = server,
                onServerChange = { server = it },
                company = companyInput,
                onCompanyChange = { companyInput = it },
                login = login,
                onLoginChange = { login = it },
                password = password,
                onPasswordChange = { password = it },
            )
            // onSave receives connection id, server, company, login and password, in that order.
            // Unlike the add form, these fields are not cleared after saving.
            BusyButton(
                text = "Сохранить",
                isBusy = state.isBusy,
                onClick = { onSave(company.connectionId, server, companyInput, login, password) },
            )
        }
    }
}
