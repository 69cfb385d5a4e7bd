/*
 * Keeps one encrypted push token per provider plus a random installation id in private shared
 * preferences. all reads the tokens back, decrypting each one and pairing it with the installation
 * id.
 */
package com.briberen.app.push

import android.content.Context
import com.briberen.app.data.BriberenSecretCipher
import java.util.UUID

internal class PushTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("briberen_push_tokens", Context.MODE_PRIVATE)
    /**
     * Generated and saved on first use, so every later instance reuses the same id.
     */
    private val storedInstallationId = preferences.getString("installation_id", null)
        ?: UUID.randomUUID().toString().also { id ->
            preferences.edit().putString("installation_id", id).apply()
        }

    fun save(provider: BriberenPushProvider, token: String) {
        preferences.edit().putString(provider.name, BriberenSecretCipher.encrypt(token)).apply()
    }
    fun installationId(): String = storedInstallationId
    /**
     * Providers with no stored value or a blank one are skipped, and results follow the enum
     * declaration order.
     */
    fun all(): List<BriberenPushToken> = BriberenPushProvider.values().mapNotNull { provider ->
        preferences.getString(provider.name, null)
            ?.takeIf { it.isNotBlank() }
            ?.let {
                val token = BriberenSecretCipher.decrypt(it)
                // Re-save tokens still stored in plain text so they get encrypted
                if (!BriberenSecretCipher.isEncrypted(it)) save(provider, token)
                BriberenPushToken(provider.name.lowercase(), token, storedInstallationId)
            }
    }
}
