/*
 * Converts an attachments value, a JSONArray or JSON text, into NotificationAttachment items; any
 * other type or unparsable text gives an empty list.
 */
package com.briberen.app.data

import org.json.JSONArray
import org.json.JSONObject

fun parseNotificationAttachments(value: Any?): List<NotificationAttachment> {
    val array = when (value) {
        is JSONArray -> value
        is String -> runCatching { JSONArray(value) }.getOrNull()
        else -> null
    } ?: return emptyList()
    // Only the first five slots count, and non-object or blank-url slots are dropped, so seven
    // entries with one bad among the first five give four.
    return (0 until minOf(array.length(), 5)).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        NotificationAttachment(
            url = item.optString("url").takeIf(String::isNotBlank) ?: return@mapNotNull null,
            fileName = item.optString("fileName").takeIf(String::isNotBlank),
            mimeType = item.optString("mimeType").takeIf(String::isNotBlank),
            size = if (item.has("size") && !item.isNull("size")) item.optLong("size") else null
        )
    }
}
