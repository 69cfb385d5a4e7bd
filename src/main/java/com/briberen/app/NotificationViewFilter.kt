/*
 * Defines the read-status filters that notifications are matched against, each with a display
 * label, plus the list of filters offered as quick entries.
 */
package com.briberen.app

import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.NotificationRecord

internal enum class NotificationViewFilter(val label: String) {
    All("Все"),
    Unread("Новые"),
    Read("Прочитанные");

    fun matches(notification: NotificationRecord): Boolean = when (this) {
        All -> true
        // Any status other than Read counts as unread, so Unread and Read together cover every
        // notification.
        Unread -> notification.status != BriberenNotificationStatus.Read
        Read -> notification.status == BriberenNotificationStatus.Read
    }

    companion object {
        val quickEntries = listOf(All, Unread, Read)
    }
}
