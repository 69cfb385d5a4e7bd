/*
 * Pairs a connection id with a notification id as one value.
 */
package com.briberen.app.data

data class PendingNotificationRead(
    val connectionId: String,
    val notificationId: String
)
