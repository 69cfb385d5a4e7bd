/*
 * Lists the app's four sections in a fixed order, each pairing a user-facing label with a Material
 * icon.
 */
package com.briberen.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and its position in entries, so reordering changes
 * any code that iterates or indexes sections.
 */
internal enum class AppSection(val label: String, val icon: ImageVector) {
  Center("Центр", Icons.Default.Home),
  Notifications("Уведомления", Icons.Default.Notifications),
  Commands("Команды", Icons.Default.Bolt),
  Settings("Настройки", Icons.Default.Settings),
}
