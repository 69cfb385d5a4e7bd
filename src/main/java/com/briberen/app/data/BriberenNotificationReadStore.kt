/*
 * Keeps a persistent queue of pending notification read receipts in a Preferences DataStore, as
 * one string set whose entries are encrypted JSON objects holding a connection id and a
 * notification id. Writers encode through toStorageValue and readers decode through
 * parsePendingNotificationRead, so every lookup compares decoded receipts, not stored strings.
 */
package com.briberen.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONObject

internal val Context.briberenNotificationReadDataStore by preferencesDataStore(name = "briberen_notification_reads")

// Returns null when the stored value can't be decrypted or parsed, or lacks either id.
internal fun parsePendingNotificationRead(value: String): PendingNotificationRead? = runCatching {
    val json = JSONObject(BriberenSecretCipher.decrypt(value))
    PendingNotificationRead(
        connectionId = json.optString("connectionId").takeIf(String::isNotBlank) ?: return null,
        notificationId = json.optString("notificationId").takeIf(String::isNotBlank) ?: return null,
    )
}.getOrNull()

class BriberenNotificationReadStore(private val context: Context) {
    suspend fun enqueue(receipt: PendingNotificationRead) {
        context.briberenNotificationReadDataStore.edit { preferences ->
            val values = preferences[Keys.pendingReads].orEmpty().toMutableSet()
            // Drops any existing entry that decodes to the same receipt before adding, so the set
            // holds at most one copy per receipt even if its stored string differs.
            values.removeAll { parsePendingNotificationRead(it) == receipt }
            values.add(receipt.toStorageValue())
            preferences[Keys.pendingReads] = values
        }
    }

    suspend fun pendingReads(): List<PendingNotificationRead> {
        // Reads a single snapshot of the store rather than observing later changes.
        val values = context.briberenNotificationReadDataStore.data.first()[Keys.pendingReads].orEmpty()
        // Entries that fail to decode are skipped here but stay in storage.
        return values.mapNotNull(::parsePendingNotificationRead)
    }

    suspend fun remove(receipt: PendingNotificationRead) {
        context.briberenNotificationReadDataStore.edit { preferences ->
            val values = preferences[Keys.pendingReads].orEmpty().toMutableSet()
            values.removeAll { parsePendingNotificationRead(it) == receipt }
            preferences[Keys.pendingReads] = values
        }
    }

    suspend fun removeForConnection(connectionId: String) {
        // An undecodable entry yields null, which never equals connectionId, so it is kept.
        context.briberenNotificationReadDataStore.edit { preferences ->
            preferences[Keys.pendingReads] = preferences[Keys.pendingReads].orEmpty()
                .filterNot { parsePendingNotificationRead(it)?.connectionId == connectionId }
                .toSet()
        }
    }

    suspend fun clear() {
        // Removes the whole key, so undecodable entries are discarded too.
        context.briberenNotificationReadDataStore.edit { preferences -> preferences.remove(Keys.pendingReads) }
    }

    // These field names must match the ones read in parsePendingNotificationRead.
    private fun PendingNotificationRead.toStorageValue(): String = BriberenSecretCipher.encrypt(
        JSONObject()
            .put("connectionId", connectionId)
            .put("notificationId", notificationId)
            .toString(),
    )

    private object Keys {
        val pendingReads = stringSetPreferencesKey("pending_notification_reads")
    }
}
