/*
 * Persists the app's notification, quiet-hours, sound, preview, theme and disabled-category
 * settings in a Preferences DataStore and converts them to and from BriberenClientPreferences.
 * Readers can collect preferencesFlow, which maps every emission of the store, or call
 * getPreferences for one snapshot. Both read paths use the same defaults for absent keys.
 * savePreferences writes all eight keys in a single edit.
 */
package com.briberen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.io.IOException

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name, so every
 * BriberenPreferenceStore instance shares the same underlying store.
 */
internal val Context.briberenPreferenceDataStore: DataStore<Preferences> by preferencesDataStore(name = "briberen_preferences")

class BriberenPreferenceStore(
    private val context: Context,
) {
    // These string names are the on-disk identifiers, so renaming one makes previously saved
    // values unreachable and the default is read instead.
    private object Keys {
        val allowNotifications = booleanPreferencesKey("allow_notifications")
        val quietHoursEnabled = booleanPreferencesKey("quiet_hours_enabled")
        val quietHoursStart = stringPreferencesKey("quiet_hours_start")
        val quietHoursEnd = stringPreferencesKey("quiet_hours_end")
        val soundEnabled = booleanPreferencesKey("sound_enabled")
        val previewEnabled = booleanPreferencesKey("preview_enabled")
        val themeMode = stringPreferencesKey("theme_mode")
        val disabledCategoryKeys = stringSetPreferencesKey("disabled_category_keys")
    }

    // Each key falls back to a default when absent, and these defaults must stay identical to
    // those in getPreferences. For example, an empty store yields notifications on and quiet hours
    // off, with a window of 22:00 to 07:00.
    val preferencesFlow: Flow<BriberenClientPreferences> =
        context.briberenPreferenceDataStore.data.map { preferences ->
            BriberenClientPreferences(
                allowNotifications = preferences[Keys.allowNotifications] ?: true,
                quietHoursEnabled = preferences[Keys.quietHoursEnabled] ?: false,
                quietHoursStart = preferences[Keys.quietHoursStart] ?: "22:00",
                quietHoursEnd = preferences[Keys.quietHoursEnd] ?: "07:00",
                soundEnabled = preferences[Keys.soundEnabled] ?: true,
                previewEnabled = preferences[Keys.previewEnabled] ?: true,
                themeMode = AppThemeMode.fromWireValue(preferences[Keys.themeMode]),
                disabledCategoryKeys = preferences[Keys.disabledCategoryKeys] ?: emptySet(),
            )
        }

    suspend fun getPreferences(): BriberenClientPreferences {
        // Read failures fall back to the defaults; any other error is rethrown.
        val preferences = runCatching {
            context.briberenPreferenceDataStore.data.first()
        }.getOrElse { error ->
            if (error !is IOException) throw error
            // Empty preferences make every lookup return null, so an IOException yields the same
            // all-default result as a fresh install.
            emptyPreferences()
        }
        return BriberenClientPreferences(
            allowNotifications = preferences[Keys.allowNotifications] ?: true,
            quietHoursEnabled = preferences[Keys.quietHoursEnabled] ?: false,
            quietHoursStart = preferences[Keys.quietHoursStart] ?: "22:00",
            quietHoursEnd = preferences[Keys.quietHoursEnd] ?: "07:00",
            soundEnabled = preferences[Keys.soundEnabled] ?: true,
            previewEnabled = preferences[Keys.previewEnabled] ?: true,
            themeMode = AppThemeMode.fromWireValue(preferences[Keys.themeMode]),
            disabledCategoryKeys = preferences[Keys.disabledCategoryKeys] ?: emptySet(),
        )
    }

    // edit runs as one atomic read-modify-write, so collectors never observe a partially written
    // set of values. The time strings are stored as given and are not parsed or validated here.
    suspend fun savePreferences(value: BriberenClientPreferences) {
        context.briberenPreferenceDataStore.edit { preferences ->
            preferences[Keys.allowNotifications] = value.allowNotifications
            preferences[Keys.quietHoursEnabled] = value.quietHoursEnabled
            preferences[Keys.quietHoursStart] = value.quietHoursStart
            preferences[Keys.quietHoursEnd] = value.quietHoursEnd
            preferences[Keys.soundEnabled] = value.soundEnabled
            preferences[Keys.previewEnabled] = value.previewEnabled
            // The theme is stored as its wireValue and decoded with fromWireValue on read, so the
            // two must stay in step.
            preferences[Keys.themeMode] = value.themeMode.wireValue
            // An empty set is stored as an empty set rather than removing the key, and it reads
            // back unchanged.
            preferences[Keys.disabledCategoryKeys] = value.disabledCategoryKeys
        }
    }
}
