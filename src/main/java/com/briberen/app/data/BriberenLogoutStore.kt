/*
 * Keeps logout requests still to be sent as encrypted JSON strings in a DataStore string set.
 * enqueue adds one under a random id, pending decrypts them all into PendingLogout, and remove
 * deletes the one with a given id.
 */
package com.briberen.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.util.UUID

private val Context.logoutDataStore by preferencesDataStore("briberen_pending_logouts")

class BriberenLogoutStore(private val context: Context) {
    private val key = stringSetPreferencesKey("pending")

    suspend fun enqueue(session: BriberenSession, installationId: String) {
        // The random id keeps each entry distinct in the set and is the handle remove searches
        // for.
        val item = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("baseUrl", session.baseUrl)
            .put("token", session.userToken)
            .put("installationId", installationId)
        // Entries are stored encrypted since they carry the user token.
        val encrypted = BriberenSecretCipher.encrypt(item.toString())
        context.logoutDataStore.edit { preferences ->
            preferences[key] = preferences[key].orEmpty() + encrypted
        }
    }

    suspend fun pending(): List<PendingLogout> = context.logoutDataStore.data.first()[key].orEmpty().map { encoded ->
        val item = JSONObject(BriberenSecretCipher.decrypt(encoded))
        PendingLogout(item.getString("id"), item.getString("baseUrl"), item.getString("token"), item.getString("installationId"))
    }

    suspend fun remove(id: String) {
        // Stored strings are ciphertext, so each is decrypted to compare ids; an unknown id leaves
        // the set unchanged.
        context.logoutDataStore.edit { preferences ->
            preferences[key] = preferences[key].orEmpty()
                .filterNot { JSONObject(BriberenSecretCipher.decrypt(it)).getString("id") == id }
                .toSet()
        }
    }

}
