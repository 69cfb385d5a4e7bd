/*
 * Holds one notification as immutable data with string timestamps; the trailing fields have
 * defaults, so priority falls back to Normal and attachments to an empty list when omitted.
 */
package com.briberen.app.data

data class NotificationRecord(
    val id: String,
    val projectId: String,
    val recipientId: String,
    val channel: String,
    val title: String,
    val body: String,
    val status: BriberenNotificationStatus,
    val createdAt: String,
    val deliveredAt: String?,
    val readAt: String?,
    val url: String?,
    val serviceName: String? = null,
    val projectName: String? = null,
    val serviceId: String? = null,
    val categoryId: String? = null,
    val priority: BriberenNotificationPriority = BriberenNotificationPriority.Normal,
    val attachments: List<NotificationAttachment> = emptyList()
)
