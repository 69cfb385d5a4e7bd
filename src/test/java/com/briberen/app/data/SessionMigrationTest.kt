/*
 * Writes a session under plain single keys into the briberen_session DataStore file, then opens
 * that file with BriberenSessionStore. The first read must load every field while rewriting the
 * secrets encrypted on disk. The first save must carry that session into the encrypted list beside
 * the new one.
 */
package com.briberen.app.data

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import com.briberen.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A session an older version stored in plain text, on disk before this version first reads it
 *  (a plain Application, so no start-up worker reads the store first). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionMigrationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun plainSingleSessionIsEncryptedOnFirstReadAndStillLoads() = runBlocking {
        val file = context.preferencesDataStoreFile("briberen_session")
        // This Job owns the writing DataStore's scope. Cancelling and joining it releases the file
        // before BriberenSessionStore opens it, because DataStore forbids two active instances on
        // one file in one process.
        val oldVersion = Job()
        val old = mapOf(
            "base_url" to "https://old.example", "ws_url" to "wss://old.example/v1/ws", "project_id" to "p1",
            "user_token" to "plain-user-token", "api_key" to "plain-api-key", "device_token" to "plain-device-token",
            "user_id" to "u1", "project_name" to "Старая",
        )
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + oldVersion)) { file }
            .edit { prefs -> old.forEach { (key, value) -> prefs[stringPreferencesKey(key)] = value } }
        oldVersion.cancel()
        oldVersion.join()

        val store = BriberenSessionStore(context)
        val legacy = store.getSessions().single()
        assertEquals("plain-user-token", legacy.userToken)
        assertEquals("plain-api-key", legacy.apiKey)
        assertEquals("plain-device-token", legacy.deviceToken)
        assertEquals("Старая", legacy.projectName)
        // ISO-8859-1 maps every byte to one character, so the raw protobuf file can be searched
        // for the plain secrets and the enc:v1: prefix.
        var onDisk = file.readText(Charsets.ISO_8859_1)
        listOf("plain-user-token", "plain-api-key", "plain-device-token").forEach { assertFalse(it, onDisk.contains(it)) }
        assertTrue(onDisk.contains("enc:v1:"))

        // The next save keeps the old session in the encrypted list and drops its single keys.
        val added = legacy.copy(projectId = "p2", userToken = "second-token", connectionId = "c2")
        store.saveSession(added)
        // The migrated session comes first and the new one second, and getSession now gives the
        // added one.
        assertEquals(listOf(legacy, added), store.getSessions())
        assertEquals(added, store.getSession())
        onDisk = file.readText(Charsets.ISO_8859_1)
        // Neither the old user_token key nor the new token's plain text remains in the file.
        assertFalse(onDisk.contains("user_token"))
        assertFalse(onDisk.contains("second-token"))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }
}
