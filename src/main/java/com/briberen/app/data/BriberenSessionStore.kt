package com.briberen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore runs SessionEncryptionMigration before serving the first read from this store.
 */
internal val Context.briberenDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "briberen_session",
    produceMigrations = { listOf(SessionEncryptionMigration()) }
)
