/*
 * Holds process-wide state for whether the notification center is on screen. Through a matcher the
 * screen registers, it also tells whether a given connection's notification is shown there now.
 */
package com.briberen.app

import com.briberen.app.data.NotificationRecord

object BriberenForegroundState {
    @Volatile
    private var notificationCenterVisible = false
    @Volatile
    private var inboxMatcher: ((String, NotificationRecord) -> Boolean)? = null

    val isNotificationCenterVisible: Boolean
        get() = notificationCenterVisible

    fun setNotificationCenterVisible(visible: Boolean) {
        notificationCenterVisible = visible
        // Hiding the screen drops the matcher, so if it is shown again without a new matcher,
        // nothing counts as showing.
        if (!visible) inboxMatcher = null
    }

    fun setInboxMatcher(matcher: ((String, NotificationRecord) -> Boolean)?) {
        inboxMatcher = matcher
    }

    fun isShowing(connectionId: String, notification: NotificationRecord): Boolean {
        return notificationCenterVisible && inboxMatcher?.invoke(connectionId, notification) == true
    }
}
