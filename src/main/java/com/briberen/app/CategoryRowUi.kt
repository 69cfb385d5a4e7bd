/*
 * Holds the immutable display state for one category row: texts, total and unread counts, icon,
 * enabled flag.
 */
package com.briberen.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CategoryRowUi(
  val id: String,
  val label: String,
  val detail: String,
  val count: Int,
  val unreadCount: Int,
  val icon: ImageVector,
  val enabled: Boolean,
)
