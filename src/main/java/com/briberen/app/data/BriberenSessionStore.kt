/*
 * Keeps one or more BriberenSession connections in a Preferences DataStore and tracks which one is
 * active. All sessions live as one JSON array, passed through BriberenSecretCipher, under a single
 * key. Reads decode that array and fall back to an older one-session key layout when it is
 * missing, unreadable or empty. Each writer rebuilds the whole array inside one DataStore edit, so
 * the list and the active id change together. The flows give live values; the suspend getters take
 * the current snapshot.
 */
package com.briberen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * DataStore runs the listed migrations before it serves the first read, so every reader below sees
 * migrated data.
 */
internal val Context.briberenDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "briberen_session",
    produceMigrations = { listOf(SessionEncryptionMigration()) }
)

class BriberenSessionStore(private val context: Context) {
    // Only connectionsJson and activeConnectionId are written now; the other keys are read only by
    // toLegacySession.
    private object Keys {
        val connectionsJson = stringPreferencesKey("connections_json")
        val activeConnectionId = stringPreferencesKey("active_connection_id")
        val baseUrl = stringPreferencesKey("base_url")
        val wsUrl = stringPreferencesKey("ws_url")
        val projectId = stringPreferencesKey("project_id")
        val apiKey = stringPreferencesKey("api_key")
        val userToken = stringPreferencesKey("user_token")
        val userId = stringPreferencesKey("user_id")
        val projectName = stringPreferencesKey("project_name")
        val projectSlug = stringPreferencesKey("project_slug")
        val projectRole = stringPreferencesKey("project_role")
        val deviceId = stringPreferencesKey("device_id")
        val deviceName = stringPreferencesKey("device_name")
        val deviceToken = stringPreferencesKey("device_token")
        val deviceStatus = stringPreferencesKey("device_status")
        val deviceCreatedAt = stringPreferencesKey("device_created_at")
    }

    // Re-emits on every store change; order is save order, and a re-saved session moves to the
    // end.
    val sessionsFlow: Flow<List<BriberenSession>> = context.briberenDataStore.data.map { prefs ->
        prefs.toSessions()
    }

    // The active session, falling back to the first stored one when no active id matches.
    val sessionFlow: Flow<BriberenSession?> = context.briberenDataStore.data.map { prefs ->
        val sessions = prefs.toSessions()
        // A null or stale id matches no session, since every connectionId is a non-null string.
        val activeId = prefs[Keys.activeConnectionId]
        sessions.firstOrNull { it.connectionId == activeId } ?: sessions.firstOrNull()
    }

    // Adds the session or replaces the one with the same connectionId, appends it last and makes
    // it active.
    suspend fun saveSession(session: BriberenSession) {
        context.briberenDataStore.edit { prefs ->
            val sessions = prefs.toSessions().filterNot { it.connectionId == session.connectionId } + session
            // With the legacy token gone, toLegacySession returns null, so a list that later fails
            // to decode gives no sessions rather than reviving the old one.
            prefs.remove(Keys.userToken)
            prefs.remove(Keys.apiKey)
            prefs.remove(Keys.deviceToken)
            prefs[Keys.connectionsJson] = sessions.toJson()
            prefs[Keys.activeConnectionId] = session.connectionId
        }
    }

    // Takes one snapshot of the flow; it does not follow later changes.
    suspend fun getSession(): BriberenSession? = sessionFlow.first()

    suspend fun getSessionCount(): Int = sessionsFlow.first().size

    suspend fun getSessions(): List<BriberenSession> = sessionsFlow.first()

    // Wipes every key, legacy ones and the active id included, so no session remains.
    suspend fun clearSession() {
        context.briberenDataStore.edit { it.clear() }
    }

    // Unknown ids are ignored, so this never points the active id at a missing session.
    suspend fun setActiveSession(connectionId: String) {
        context.briberenDataStore.edit { prefs ->
            val sessions = prefs.toSessions()
            if (sessions.any { it.connectionId == connectionId }) {
                prefs[Keys.activeConnectionId] = connectionId
            }
        }
    }

    // Reads a fresh snapshot and needs both the id and its token to match one stored session.
    suspend fun matches(connectionId: String, expectedToken: String): Boolean {
        return getSessions().any { it.connectionId == connectionId && it.userToken == expectedToken }
    }

    // If the list came from the legacy keys, this write stores what remains as the JSON list.
    suspend fun removeSession(connectionId: String) {
        context.briberenDataStore.edit { prefs ->
            val sessions = prefs.toSessions().filterNot { it.connectionId == connectionId }
            if (sessions.isEmpty()) {
                // Clearing also drops the legacy keys, so the fallback cannot bring the removed
                // session back.
                prefs.clear()
            } else {
                prefs[Keys.connectionsJson] = sessions.toJson()
                val active = prefs[Keys.activeConnectionId]
                // The last entry is the most recently saved one: removing active B from [A, B, C]
                // makes C active.
                if (active == connectionId) prefs[Keys.activeConnectionId] = sessions.last().connectionId
            }
        }
    }

    // Reads the encrypted connection list; falls back to the single-session legacy keys.
    private fun Preferences.toSessions(): List<BriberenSession> {
        this[Keys.connectionsJson]?.let { json ->
            val parsed = runCatching {
                val array = JSONArray(BriberenSecretCipher.decrypt(json))
                buildList {
                    for (index in 0 until array.length()) {
                        // Entries that are not objects, or that lack a required field, are skipped
                        // rather than failing the list.
                        val item = array.optJSONObject(index) ?: continue
                        item.toSession()?.let { add(it) }
                    }
                }
            }.getOrNull()
            if (!parsed.isNullOrEmpty()) return parsed
        }
        return toLegacySession()?.let { listOf(it) } ?: emptyList()
    }

    // All five core keys must be present; expiresAt was never stored in this layout, so it stays
    // null.
    private fun Preferences.toLegacySession(): BriberenSession? {
        val base = this[Keys.baseUrl] ?: return null
        val ws = this[Keys.wsUrl] ?: return null
        val project = this[Keys.projectId] ?: return null
        val token = this[Keys.userToken]?.let(BriberenSecretCipher::decrypt) ?: return null
        val user = this[Keys.userId] ?: return null
        return BriberenSession(
            baseUrl = base,
            wsUrl = ws,
            projectId = project,
            apiKey = this[Keys.apiKey]?.let(BriberenSecretCipher::decrypt).orEmpty(),
            userToken = token,
            userId = user,
            projectName = this[Keys.projectName],
            projectSlug = this[Keys.projectSlug],
            projectRole = this[Keys.projectRole],
            deviceId = this[Keys.deviceId],
            deviceName = this[Keys.deviceName],
            deviceToken = this[Keys.deviceToken]?.let(BriberenSecretCipher::decrypt),
            deviceStatus = this[Keys.deviceStatus]?.let(::parseDeviceStatus),
            deviceCreatedAt = this[Keys.deviceCreatedAt]
        )
    }

    // The five core fields must be non-blank; otherwise the entry is dropped.
    private fun JSONObject.toSession(): BriberenSession? {
        val base = optString("baseUrl").takeIf { it.isNotBlank() } ?: return null
        val ws = optString("wsUrl").takeIf { it.isNotBlank() } ?: return null
        val project = optString("projectId").takeIf { it.isNotBlank() } ?: return null
        val token = optString("userToken").takeIf { it.isNotBlank() } ?: return null
        val user = optString("userId").takeIf { it.isNotBlank() } ?: return null
        return BriberenSession(
            connectionId = optString("connectionId").ifBlank { "$base|$project|$user" },
            baseUrl = base,
            wsUrl = ws,
            projectId = project,
            apiKey = optNullableString("apiKey").orEmpty(),
            userToken = token,
            userId = user,
            expiresAt = optNullableString("expiresAt"),
            projectName = optNullableString("projectName"),
            projectSlug = optNullableString("projectSlug"),
            projectRole = optNullableString("projectRole"),
            deviceId = optNullableString("deviceId"),
            deviceName = optNullableString("deviceName"),
            deviceToken = optNullableString("deviceToken"),
            deviceStatus = optNullableString("deviceStatus")?.let(::parseDeviceStatus),
            deviceCreatedAt = optNullableString("deviceCreatedAt")
        )
    }

    // Nulls are written explicitly, and the whole array is encrypted as one string, not field by
    // field.
    private fun List<BriberenSession>.toJson(): String {
        val array = JSONArray()
        forEach { session ->
            array.put(JSONObject().apply {
                put("connectionId", session.connectionId)
                put("baseUrl", session.baseUrl)
                put("wsUrl", session.wsUrl)
                put("projectId", session.projectId)
                put("apiKey", session.apiKey)
                put("userToken", session.userToken)
                put("userId", session.userId)
                putNullable("expiresAt", session.expiresAt)
                putNullable("projectName", session.projectName)
                putNullable("projectSlug", session.projectSlug)
                putNullable("projectRole", session.projectRole)
                putNullable("deviceId", session.deviceId)
                putNullable("deviceName", session.deviceName)
                putNullable("deviceToken", session.deviceToken)
                // Stored as its wireValue and read back through parseDeviceStatus.
                putNullable("deviceStatus", session.deviceStatus?.wireValue)
                putNullable("deviceCreatedAt", session.deviceCreatedAt)
            })
        }
        return BriberenSecretCipher.encrypt(array.toString())
    }

    /**
     * Blank values and JSON nulls are returned as null, so an empty string never reaches the
     * session.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    // Passing JSONObject.NULL keeps the key with an explicit null; optNullableString's isNull
    // check reads it back as null.
    private fun JSONObject.putNullable(name: String, value: String?) {
        put(name, value ?: JSONObject.NULL)
    }
}
