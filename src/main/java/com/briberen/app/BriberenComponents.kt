/*
 * Shared building blocks for the screens: a scrolling page column, a header, cards, a badge, a
 * toggle row and text field colours, all drawn with the app's theme colours and Material
 * typography. It also holds the text labels for notification and realtime states and a formatter
 * for server timestamps. A set of lookups reads BriberenUiState and resolves a connection's title,
 * a notification's service name, and the categories and services stored per connection.
 */
package com.briberen.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.NotificationCategoryRecord
import com.briberen.app.data.NotificationRecord
import com.briberen.app.data.RealtimeConnectionState
import com.briberen.app.data.ServiceRecord
import com.briberen.app.ui.theme.AppBackground
import com.briberen.app.ui.theme.AppBlue
import com.briberen.app.ui.theme.AppBlueSoft
import com.briberen.app.ui.theme.AppLine
import com.briberen.app.ui.theme.AppSurface
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Scrolling page body shared by the screens: background, status bar inset and the usual spacing.
 */
@Composable
internal fun PageColumn(content: @Composable ColumnScope.() -> Unit) {
    // The modifier order matters. The background comes before the status bar padding, so it fills
    // behind the bar. The inner padding comes after verticalScroll, so it scrolls with the
    // content. Because the column scrolls with unbounded height, a lazy list cannot be placed
    // inside it, and CommandsScreen builds its own LazyColumn instead.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/**
 * Page title; the back arrow shows only when onBack is given.
 */
@Composable
internal fun PageHeader(title: String, onBack: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack, the title starts at the row's edge with no empty space for the arrow.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = AppText,
                )
            }
        }
        Text(title, style = MaterialTheme.typography.headlineSmall, color = AppText)
    }
}

@Composable
internal fun SurfaceCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = AppSurface,
        border = BorderStroke(1.dp, AppLine),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

@Composable
internal fun DetailBadge(text: String) {
    // Clipping before the background rounds the soft fill, and the padding after it keeps the text
    // inside the fill.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(AppBlueSoft)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        color = AppBlue,
    )
}

/**
 * The when is exhaustive over the enum, so adding a status fails to compile until it has a label
 * here.
 */
internal fun label(status: BriberenNotificationStatus): String = when (status) {
    BriberenNotificationStatus.Accepted -> "Принято"
    BriberenNotificationStatus.Sent -> "Отправлено"
    BriberenNotificationStatus.Delivered -> "Доставлено"
    BriberenNotificationStatus.Read -> "Прочитано"
}

/**
 * This is exhaustive in the same way, so every realtime state always has a caption.
 */
internal fun label(state: RealtimeConnectionState): String = when (state) {
    RealtimeConnectionState.Idle -> "Не подключено"
    RealtimeConnectionState.Connecting -> "Подключение…"
    RealtimeConnectionState.Ready -> "Подключено"
    RealtimeConnectionState.Disconnected -> "Отключено"
    RealtimeConnectionState.Error -> "Ошибка подключения"
}

/**
 * A single formatter is shared, since DateTimeFormatter is immutable and safe to reuse across
 * calls.
 */
private val absoluteFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * Server timestamps in the device's zone, e.g. "05.03.2025 14:07"; a value that does not parse is
 * shown as given, a null as a dash.
 */
internal fun formatAbsolute(value: String?): String {
    // A blank string shows the same dash as null.
    if (value.isNullOrBlank()) return "—"
    // Instant.parse is tried first for UTC values ending in Z, and OffsetDateTime.parse then
    // covers offset forms the first parse rejects. For example, an instant at 11:07Z shows as
    // 14:07 on a device at UTC+3.
    val instant = runCatching { Instant.parse(value) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
        ?: return value
    // The zone is read at every call, so a change of device zone appears on the next
    // recomposition.
    return absoluteFormatter.format(instant.atZone(ZoneId.systemDefault()))
}

@Composable
internal fun DividerLine(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, thickness = 1.dp, color = AppLine)
}

/**
 * The whole row toggles, so the caption and the switch act as one control.
 */
@Composable
internal fun ToggleRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Role.Switch lets accessibility services announce the whole row as one switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = AppText)
        // The switch's own callback is null, so it takes no taps of its own and every tap goes
        // through the row's toggleable.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = AppBlue),
        )
    }
}

@Composable
internal fun inputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppText,
    unfocusedTextColor = AppText,
    focusedBorderColor = AppBlue,
    unfocusedBorderColor = AppLine,
    focusedLabelColor = AppBlue,
    unfocusedLabelColor = AppTextMuted,
    cursorColor = AppBlue,
)

/**
 * Company title of a connection: its project name, else slug, else id.
 */
internal fun connectionTitle(session: BriberenSession): String =
    session.projectName ?: session.projectSlug ?: session.projectId

/**
 * The notification's own service name wins, then its service, then its category's service.
 */
internal fun NotificationRecord.resolveNotificationServiceName(
    categories: List<NotificationCategoryRecord>,
    services: List<ServiceRecord>,
): String? = serviceName
    ?: services.firstOrNull { it.id == serviceId }?.name
    ?: categories.firstOrNull { it.id == categoryId }?.serviceName

/**
 * Categories stored for the connection; the active session's companyCategories stand in when none
 * are stored under its id.
 */
internal fun categoriesForConnection(state: BriberenUiState, connectionId: String?): List<NotificationCategoryRecord> =
    state.companyCategoriesByConnection[connectionId]
        ?: if (connectionId != null && connectionId == state.session?.connectionId) state.companyCategories else emptyList()

/**
 * Unlike categoriesForConnection, there is no fallback to the active session here, so a connection
 * with nothing stored gives an empty list.
 */
internal fun servicesForConnection(state: BriberenUiState, connectionId: String?): List<ServiceRecord> =
    state.companyServicesByConnection[connectionId].orEmpty()
