/*
 * Describes an attachment by its URL; file name, MIME type and size may each be null.
 */
package com.briberen.app.data

data class NotificationAttachment(
    val url: String,
    val fileName: String?,
    val mimeType: String?,
    val size: Long?,
)
