/*
 * Carries three results of a read-state sync: two counts and a retry flag.
 */
package com.briberen.app.data

data class NotificationReadSyncResult(
    val pending: Int,
    val removedSessions: Int,
    val retryRequired: Boolean
)
