@file:JvmName("BriberenNotificationReadStoreKt")

package com.briberen.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import org.json.JSONObject

/**
 * The top-level delegate gives one DataStore per process for this file name.
 */
internal val Context.briberenNotificationReadDataStore by preferencesDataStore(name = "briberen_notification_reads")

// Returns null when the stored value can't be decrypted or parsed, or lacks either id.
internal fun parsePendingNotificationRead(value: String): PendingNotificationRead? = runCatching {
    val json = JSONObject(BriberenSecretCipher.decrypt(value))
    // These returns exit the whole function, since runCatching is inline.
    PendingNotificationRead(
        connectionId = json.optString("connectionId").takeIf(String::isNotBlank) ?: return null,
        notificationId = json.optString("notificationId").takeIf(String::isNotBlank) ?: return null,
    )
}.getOrNull()
