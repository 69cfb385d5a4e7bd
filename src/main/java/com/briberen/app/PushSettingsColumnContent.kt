/*
 * Renders the push-notification settings block as a column of toggle rows separated by dividers.
 * Each toggle reads its state from the read-only preferences and reports changes through its
 * callback, so the screen updates only when the caller passes in new preferences. The quiet-hours
 * time fields write to caller-owned MutableState objects. Those edits reach the caller only when
 * the save button is pressed.
 */
package com.briberen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briberen.app.data.BriberenClientPreferences
import com.briberen.app.ui.theme.AppTextMuted

@Composable
internal fun ColumnScope.PushSettingsColumnContent(
    preferences: BriberenClientPreferences,
    onAllowAllChange: (Boolean) -> Unit,
    onQuietHoursChange: (Boolean) -> Unit,
    onQuietHoursWindowChange: (String, String) -> Unit,
    quietStart: MutableState<String>,
    quietEnd: MutableState<String>,
    onSoundChange: (Boolean) -> Unit,
    onPreviewChange: (Boolean) -> Unit,
) {
    // Every row, divider and the quiet-hours block sit in this inner Column with 6dp gaps.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ToggleRow("Получать все уведомления", preferences.allowNotifications, onAllowAllChange)
        DividerLine()
        ToggleRow("Тихие часы", preferences.quietHoursEnabled, onQuietHoursChange)
        // Turning quiet hours off only hides the fields; quietStart and quietEnd are held by the
        // caller, so typed values reappear when it is turned back on.
        if (preferences.quietHoursEnabled) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Times are entered as HH:mm, so input is capped at five characters.
                OutlinedTextField(
                    value = quietStart.value,
                    onValueChange = { quietStart.value = it.take(5) },
                    modifier = Modifier.weight(1f),
                    label = { Text("С") },
                    placeholder = { Text("21:00") },
                    singleLine = true,
                    colors = inputColors(),
                )
                // Both fields use weight 1f, so they split the row width equally.
                OutlinedTextField(
                    value = quietEnd.value,
                    onValueChange = { quietEnd.value = it.take(5) },
                    modifier = Modifier.weight(1f),
                    label = { Text("До") },
                    placeholder = { Text("08:00") },
                    singleLine = true,
                    colors = inputColors(),
                )
            }
            // Sends both strings exactly as typed, for example "21:00" and "08:00"; the only limit
            // applied in this code is the five-character cut. Alignment.End comes from the inner
            // Column's scope.
            TextButton(
                onClick = { onQuietHoursWindowChange(quietStart.value, quietEnd.value) },
                modifier = Modifier.align(Alignment.End),
            ) {
                Text("Сохранить")
            }
            // Shows quietHoursEnd from the saved preferences, not the edited field, so unsaved
            // edits do not change this notice.
            if (preferences.isQuietHoursNow()) {
                Text(
                    text = "Сейчас действуют тихие часы. До ${preferences.quietHoursEnd} уведомления придут без звука.",
                    color = AppTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        DividerLine()
        ToggleRow("Звуковое оповещение", preferences.soundEnabled, onSoundChange)
        DividerLine()
        ToggleRow("Показывать текст на экране", preferences.previewEnabled, onPreviewChange)
    }
}
