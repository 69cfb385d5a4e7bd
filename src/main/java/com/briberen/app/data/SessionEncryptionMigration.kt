/*
 * A DataStore migration that rewrites stored session strings in encrypted form through
 * BriberenSecretCipher. DataStore calls shouldMigrate first and runs migrate only when it returns
 * true.
 */
package com.briberen.app.data

import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Encrypts session values that are still stored in plain text.
 */
internal class SessionEncryptionMigration : DataMigration<Preferences> {
    private val jsonKey = stringPreferencesKey("connections_json")

    /**
     * A missing key yields null, and null is not false, so only a present, unencrypted
     * connections_json or user_token triggers the migration.
     */
    override suspend fun shouldMigrate(currentData: Preferences): Boolean =
        currentData[jsonKey]?.let(BriberenSecretCipher::isEncrypted) == false ||
            currentData[stringPreferencesKey("user_token")]?.let(BriberenSecretCipher::isEncrypted) == false

    override suspend fun migrate(currentData: Preferences): Preferences {
        // Starts from a copy of the current data so keys not listed here are kept. Each listed key
        // that is present gets its encrypted value, and absent keys stay absent.
        val mutable = currentData.toMutablePreferences()

        currentData[jsonKey]?.let { stored ->
            mutable[jsonKey] = BriberenSecretCipher.encrypt(stored)
        }

        listOf("user_token", "api_key", "device_token").forEach { name ->
            val key = stringPreferencesKey(name)
            currentData[key]?.let { stored -> mutable[key] = BriberenSecretCipher.encrypt(stored) }
        }

        return mutable
    }

    override suspend fun cleanUp() = Unit
}
