/*
 * Notification center: one scrolling list that merges the notifications of every saved connection,
 * narrows them by connection, read status, service and category, and groups what remains by local
 * day, newest first. All derived lists are recomputed from BriberenUiState on each recomposition,
 * and the screen itself holds only the open state of its menus. Selections arrive as parameters
 * and return through callbacks; the "all" option of a picker is turned into null. The rows it
 * draws, the reusable filter and dropdown controls, and the helpers that turn ISO-8601 timestamps
 * into day and time labels follow the main function.
 */
package com.briberen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Label
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.NotificationRecord
import com.briberen.app.ui.theme.AppBackground
import com.briberen.app.ui.theme.AppBlue
import com.briberen.app.ui.theme.AppBlueSoft
import com.briberen.app.ui.theme.AppSurface
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The notifications section: connection menu, All/New/Read filter, service and category pickers,
 * the categories with their push switches, and the list grouped by day. A null connection, service
 * or category id means no filter on that level.
 */
@Composable
internal fun NotificationCenterScreen(
    state: BriberenUiState,
    selectedConnectionId: String?,
    onConnectionChange: (String?) -> Unit,
    activeFilter: NotificationViewFilter,
    selectedServiceId: String?,
    onServiceChange: (String?) -> Unit,
    selectedCategoryId: String?,
    onNotificationsTypeChange: (NotificationViewFilter) -> Unit,
    onCategoryChange: (String?) -> Unit,
    onOpenNotification: (String, NotificationRecord) -> Unit,
    onMarkRead: () -> Unit,
    onPushToggle: (Boolean) -> Unit,
    onCategoryPushToggle: (String, Boolean) -> Unit,
) {
    // Only the connection menu's open state is kept here. It is handed to the menu content along
    // with the data that content shows.
    val companyMenuExpanded = remember { mutableStateOf(false) }
    // Every connection's notifications, paired with the connection id; the active session's flat
    // list stands in when its connection has no stored list.
    val notificationEntries = state.connections.flatMap { connection ->
        (state.notificationsByConnection[connection.connectionId]
            ?: if (connection.connectionId == state.session?.connectionId) state.notifications else emptyList())
            .map { connection.connectionId to it }
    }
    // The flat list and the unread count cover every connection and ignore all filters. They are
    // passed to the connection menu.
    val allNotifications = notificationEntries.map { it.second }
    val unreadCount = allNotifications.count { it.status != BriberenNotificationStatus.Read }
    // A null selection shows all connections. An id that matches nothing shows none, and
    // selectedConnection is then null.
    val shownConnections = state.connections.filter { selectedConnectionId == null || it.connectionId == selectedConnectionId }
    val selectedConnection = state.connections.firstOrNull { it.connectionId == selectedConnectionId }

    // Services from several connections are merged by id, and the first one seen is kept.
    val services = shownConnections
        .flatMap { state.companyServicesByConnection[it.connectionId].orEmpty() }
        .distinctBy { it.id }
    // Categories keep their connection id and are not deduplicated, because the push switches and
    // counts are per connection.
    val categories = shownConnections.flatMap { connection ->
        state.companyCategoriesByConnection[connection.connectionId].orEmpty().map { connection.connectionId to it }
    }
    // The category picker, by contrast, lists each category id once, limited to the selected
    // service when there is one.
    val filterCategories = categories
        .map { it.second }
        .filter { selectedServiceId == null || it.serviceId == selectedServiceId }
        .distinctBy { it.id }

    // These entries are filtered by connection only. The category counts below use them, so the
    // counts do not change with the status, service or category filters.
    val connectionEntries = notificationEntries.filter { selectedConnectionId == null || it.first == selectedConnectionId }
    // Filters apply in the order read status, service, category. Timestamps that fail to parse
    // sort as Long.MIN_VALUE and so end up last. The sort is stable, so ties keep connection
    // order.
    val visibleEntries = connectionEntries
        .filter { activeFilter.matches(it.second) }
        .filter { selectedServiceId == null || it.second.serviceId == selectedServiceId }
        .filter { selectedCategoryId == null || it.second.categoryId == selectedCategoryId }
        .sortedByDescending { runCatching { Instant.parse(it.second.createdAt).toEpochMilli() }.getOrDefault(Long.MIN_VALUE) }
    // groupBy keeps first-appearance order, so day groups come out newest first. Unparsable times
    // form their own groups at the end, labelled by their first ten characters.
    val entriesByDay = visibleEntries.groupBy { notificationDayLabel(it.second.createdAt) }

    // Example: on connection c, a category k with three notifications, one of them read, gives a
    // row with id "c::k", count 3 and unreadCount 2. That composite id is what
    // onCategoryPushToggle receives.
    val categoryRows = categories
        .filter { selectedServiceId == null || it.second.serviceId == selectedServiceId }
        .map { (connectionId, category) ->
            val items = connectionEntries.filter { it.first == connectionId && it.second.categoryId == category.id }
            CategoryRowUi(
                id = "$connectionId::${category.id}",
                label = category.name,
                detail = category.serviceName ?: category.description.orEmpty(),
                count = items.size,
                unreadCount = items.count { it.second.status != BriberenNotificationStatus.Read },
                icon = Icons.Default.Label,
                enabled = state.preferences.isCategoryEnabled(connectionId, category.id),
            )
        }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // "Прочитать все" calls onMarkRead and is disabled while busy. It is not limited by the
        // current filters here.
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Уведомления",
                    style = MaterialTheme.typography.headlineSmall,
                    color = AppText,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onMarkRead, enabled = !state.isBusy) {
                    Text("Прочитать все")
                }
            }
        }
        item {
            Box(modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(
                    onClick = { companyMenuExpanded.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // The button shows the selected connection's project name, else its project
                    // id. With no matching connection it shows "Все сессии".
                    Text(
                        selectedConnection?.let { it.projectName ?: it.projectId } ?: "Все сессии",
                        color = AppText,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = AppTextMuted)
                }
                DropdownMenu(
                    expanded = companyMenuExpanded.value,
                    onDismissRequest = { companyMenuExpanded.value = false },
                ) {
                    // The menu content receives the selection callback and id, both the flat list
                    // and the connection-paired entries, the unread total, and the shared expanded
                    // state.
                    with(
                        NotificationCompanyMenuContent(
                            onSelectConnection = onConnectionChange,
                            selectedConnectionId = selectedConnectionId,
                            uiState = state,
                            allNotifications = allNotifications,
                            unreadCount = unreadCount,
                            companyMenuExpanded = companyMenuExpanded,
                            notificationEntries = notificationEntries,
                        )
                    ) { invoke() }
                }
            }
        }
        item {
            with(NotificationFilterRowItem(activeFilter, onNotificationsTypeChange)) { invoke() }
        }
        item {
            // Each picker's first option has an empty id meaning "all", and ifEmpty maps it back
            // to null before the callback. A label is null when nothing is selected or when the
            // selected id is missing from the current options.
            with(
                NotificationCatalogRow(
                    activeServiceLabel = services.firstOrNull { it.id == selectedServiceId }?.name,
                    availableServices = listOf("" to "Все сервисы") + services.map { it.id to it.name },
                    onServiceFilterChange = { onServiceChange(it.ifEmpty { null }) },
                    activeCategoryLabel = filterCategories.firstOrNull { it.id == selectedCategoryId }?.name,
                    filterCategories = listOf("" to "Все категории") + filterCategories.map { it.id to it.name },
                    onCategoryFilterChange = { onCategoryChange(it.ifEmpty { null }) },
                )
            ) { invoke() }
        }
        item {
            SurfaceCard {
                Column {
                    // The global push switch reflects preferences.allowNotifications and is
                    // separate from the per-category switches below.
                    ToggleRow("Push-уведомления", state.preferences.allowNotifications, onPushToggle)
                }
            }
        }
        // The heading and the category rows appear only when at least one category remains after
        // the service filter.
        if (categoryRows.isNotEmpty()) {
            item {
                Text("Категории", style = MaterialTheme.typography.titleMedium, color = AppText)
            }
            // Prefixing the keys keeps category keys from clashing with day or notification keys
            // in the same lazy list.
            items(categoryRows, key = { "category:${it.id}" }) { row ->
                CategoryRow(row, onCategoryPushToggle)
            }
        }
        // The empty message depends on the filtered result only, so it can appear while other
        // connections or statuses still hold notifications.
        if (entriesByDay.isEmpty()) {
            item {
                Text(
                    "Уведомлений нет",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppTextMuted,
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            }
        }
        entriesByDay.forEach { (day, entries) ->
            item(key = "day:$day") {
                with(NotificationDayHeader(day)) { invoke() }
            }
            // Item keys join the connection id and the notification id, so equal ids from
            // different connections stay distinct. The click action carries the connection id
            // along with the notification.
            items(entries, key = { "${it.first}|${it.second.id}" }) { (connectionId, notification) ->
                NotificationRow(
                    notification = notification,
                    onClick = NotificationOpenAction(onOpenNotification, connectionId, notification),
                )
            }
        }
    }
}

/**
 * Draws one category with its counts and its push switch. The switch reports the row's composite
 * id together with the new checked value.
 */
@Composable
private fun CategoryRow(row: CategoryRowUi, onCategoryPushToggle: (String, Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppSurface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(row.icon, contentDescription = null, tint = AppBlue, modifier = Modifier.size(20.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(row.label, style = MaterialTheme.typography.labelLarge, color = AppText)
            if (row.detail.isNotBlank()) {
                Text(row.detail, style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
            }
            Text(
                "Всего ${row.count} · новых ${row.unreadCount}",
                style = MaterialTheme.typography.bodySmall,
                color = AppTextMuted,
            )
        }
        Switch(checked = row.enabled, onCheckedChange = { onCategoryPushToggle(row.id, it) })
    }
}

/**
 * Draws one notification: an unread dot, the optional service name, the title, up to two lines of
 * body, and the local time. Read and unread rows differ only in dot colour and title weight. A
 * read notification's dot takes the row's own surface colour, so it does not show.
 */
@Composable
private fun NotificationRow(notification: NotificationRecord, onClick: () -> Unit) {
    val unread = notification.status != BriberenNotificationStatus.Read
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppSurface)
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(if (unread) AppBlue else AppSurface),
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            notification.serviceName?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = AppTextMuted)
            }
            Text(
                notification.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                color = AppText,
            )
            Text(
                notification.body,
                style = MaterialTheme.typography.bodySmall,
                color = AppTextMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The time label is empty when createdAt does not parse, which leaves the right column
        // blank.
        Text(notificationTimeLabel(notification.createdAt), style = MaterialTheme.typography.labelSmall, color = AppTextMuted)
    }
}

/**
 * One chip per quick filter; the active one is selected.
 */
@Composable
internal fun CompactFilterRow(
    active: NotificationViewFilter,
    onChange: (NotificationViewFilter) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only quickEntries are offered, and a chip is selected when it equals active.
        NotificationViewFilter.quickEntries.forEach { filter ->
            FilterChip(
                selected = filter == active,
                onClick = { onChange(filter) },
                label = { Text(filter.label) },
            )
        }
    }
}

/**
 * A labelled button that opens a menu of (id, label) options; a null activeLabel shows "Все".
 */
@Composable
internal fun NotificationCatalogDropdown(
    modifier: Modifier = Modifier,
    label: String,
    activeLabel: String?,
    options: List<Pair<String, String>>,
    onChange: (String) -> Unit,
) {
    // The open state is local to each dropdown instance, so the service and category pickers open
    // independently.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.labelSmall, color = AppTextMuted)
                Text(
                    activeLabel ?: "Все",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = AppTextMuted)
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            // Choosing an option reports its id first and then closes the menu.
            options.forEach { (id, optionLabel) ->
                DropdownMenuItem(
                    text = { Text(optionLabel) },
                    onClick = {
                        onChange(id)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

/**
 * A connection entry of the notification menu: avatar letter, title, secondary line and counts.
 */
@Composable
internal fun CompanyNotificationLabel(
    title: String?,
    projectSlug: String?,
    projectId: String?,
    avatarName: String?,
    totalCount: Int,
    unreadCount: Int,
) {
    // The title falls back to the project id, then to "Подключение", so it is never null.
    val shownTitle = title ?: projectId ?: "Подключение"
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(AppBlueSoft),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the first character of avatarName, or of the shown title when
            // avatarName is null, in upper case.
            Text(
                (avatarName ?: shownTitle).take(1).uppercase(),
                style = MaterialTheme.typography.labelMedium,
                color = AppBlue,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(shownTitle, style = MaterialTheme.typography.bodyMedium, color = AppText)
            // Slug and id are joined with " · ", and the line is left out when both are null. For
            // example, slug shop and id 17 give "shop · 17".
            val detail = listOfNotNull(projectSlug, projectId).joinToString(" · ")
            if (detail.isNotEmpty()) {
                Text(detail, style = MaterialTheme.typography.labelSmall, color = AppTextMuted)
            }
            Text(
                "Всего $totalCount · новых $unreadCount",
                style = MaterialTheme.typography.labelSmall,
                color = AppTextMuted,
            )
        }
    }
}

/**
 * A blue DoneAll icon with no content description, so screen readers skip it.
 */
@Composable
internal fun NoSelectionIcon() {
    Icon(Icons.Default.DoneAll, contentDescription = null, tint = AppBlue)
}

/**
 * A blue Check icon with no content description.
 */
@Composable
internal fun SelectedConnectionIcon() {
    Icon(Icons.Default.Check, contentDescription = null, tint = AppBlue)
}

/**
 * "Сегодня", "Вчера" or the date in Russian; an unparsable time shows its first ten characters.
 */
private fun notificationDayLabel(createdAt: String): String {
    // Instant.parse needs an ISO-8601 instant. Any failure returns the first ten characters of the
    // raw text instead of a label.
    val date = runCatching { Instant.parse(createdAt).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        ?: return createdAt.take(10)
    // Today comes from the same system zone as the converted date, so "Сегодня" and "Вчера" switch
    // at the device's local midnight.
    val today = LocalDate.now(ZoneId.systemDefault())
    // Any other day is written as day, full month name and year, formatted with the Russian
    // locale.
    return when (date) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))
    }
}

/**
 * Gives the local 24-hour time of the instant. Unparsable input yields an empty string instead of
 * an exception.
 */
private fun notificationTimeLabel(createdAt: String): String =
    runCatching {
        Instant.parse(createdAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrDefault("")
