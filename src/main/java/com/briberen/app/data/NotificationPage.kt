/*
 * Pairs a list of notification records with an optional next-cursor string.
 */
package com.briberen.app.data

data class NotificationPage(
    val items: List<NotificationRecord>,
    val nextCursor: String?
)
