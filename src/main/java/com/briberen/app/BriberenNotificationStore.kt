/*
 * Stores, per scope, the set of notification ids already shown, in a Preferences DataStore, so
 * callers can check an id before showing it and record it afterwards. Each scope has its own
 * string-set key, and removeScope or clear discards one scope or everything.
 */
package com.briberen.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.first

private val Context.briberenNotificationDataStore: DataStore<Preferences> by preferencesDataStore(name = "briberen_notifications")

class BriberenNotificationStore(private val context: Context) {
    suspend fun hasBeenShown(notificationId: String, scope: String = "global"): Boolean {
        // Read failures caused by I/O are treated as an empty store.
        val preferences = runCatching { context.briberenNotificationDataStore.data.first() }
            .getOrElse { error -> if (error is IOException) emptyPreferences() else throw error }
        // Read errors other than IOException are rethrown. A scope with no stored set counts as
        // not shown.
        return preferences[Keys.shownNotificationIds(scope)].orEmpty().contains(notificationId)
    }

    suspend fun markShown(notificationId: String, scope: String = "global") {
        context.briberenNotificationDataStore.edit { preferences ->
            val key = Keys.shownNotificationIds(scope)
            val snapshot = preferences[key].orEmpty()
            // Adding an id that is already present leaves the set unchanged. The set is capped at
            // 5,000 ids by keeping the last 5,000 in the set's iteration order.
            preferences[key] = (snapshot + notificationId).toList().takeLast(5_000).toSet()
        }
    }

    suspend fun clear() {
        context.briberenNotificationDataStore.edit { it.clear() }
    }

    suspend fun removeScope(scope: String) {
        context.briberenNotificationDataStore.edit { it.remove(Keys.shownNotificationIds(scope)) }
    }

    private object Keys {
        fun shownNotificationIds(scope: String): Preferences.Key<Set<String>> =
            stringSetPreferencesKey("shown_notification_ids_${scope.replace(Regex("[^A-Za-z0-9_.-]"), "_")}")
    }
}
