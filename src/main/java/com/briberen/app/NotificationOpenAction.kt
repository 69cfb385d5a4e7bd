/*
 * A no-argument function object that, when called, forwards its stored connection id and
 * notification to onOpenNotification.
 */
package com.briberen.app

import com.briberen.app.data.NotificationRecord

internal class NotificationOpenAction(
    private val onOpenNotification: (String, NotificationRecord) -> Unit,
    private val connectionId: String,
    private val notification: NotificationRecord
) : () -> Unit {
    override fun invoke() {
        onOpenNotification(connectionId, notification)
    }
}
