package com.briberen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for this file name.
 */
internal val Context.briberenPreferenceDataStore: DataStore<Preferences> by preferencesDataStore(name = "briberen_preferences")
