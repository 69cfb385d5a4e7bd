/*
 * Signs in two companies, then scans every file under the app's data dir. The session and inbox
 * files must exist, and no file may hold a user token or a notification title in plain bytes. The
 * server is then shut down, the view model store cleared and the activity recreated. A fresh view
 * model must restore both connections, the active session and all 7 cached notifications from disk
 * alone.
 */
package com.briberen.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SavedConnectionsTest : BriberenAppTest() {
    @Test
    fun connectionsAreStoredEncryptedAndComeBackWithTheirInboxAfterARestart() {
        signIn()
        viewModel.login("beta", "ivanov", "alfa2024")
        waitFor("two connections with their inboxes") { s ->
            s.connections.size == 2 && s.session?.projectId == "prj_beta" &&
                s.connections.all { s.notificationsByConnection[it.connectionId].orEmpty().isNotEmpty() }
        }
        val saved = state.connections
        val active = state.session!!
        val files = context.dataDir.walk().filter { it.isFile }.toList()
        for (name in listOf("briberen_session.preferences_pb", "briberen_inbox.db")) {
            assertTrue(name, files.any { it.name == name })
        }
        for (file in files) {
            // ISO_8859_1 maps each byte to one char, so any byte sequence can be searched as text.
            val text = String(file.readBytes(), Charsets.ISO_8859_1)
            saved.forEach { assertFalse("${file.name} holds a user token", text.contains(it.userToken)) }
            // The title is turned into its UTF-8 bytes and read back the same way, so the search
            // matches the raw bytes as they would be stored.
            assertFalse("${file.name} holds a title", text.contains(String("Очередь переполнена".toByteArray(), Charsets.ISO_8859_1)))
        }

        // A restart with the network gone: a new view model and activity read what is on disk, and
        // the inboxes can only come from the cache.
        val before = viewModel
        server.shutdown()
        // Clearing the store makes the recreated activity build a new view model instead of
        // reusing the old one.
        app.runOnUiThread { app.activity.viewModelStore.clear() }
        app.activityRule.scenario.recreate()
        waitFor("restored connections") { s ->
            !s.isHydrating && s.connections.size == 2 && s.notificationsByConnection.values.sumOf { it.size } == 7
        }
        assertNotSame(before, viewModel)
        assertEquals(saved, state.connections)
        assertEquals(active, state.session)
        // notifications holds only the active connection's list: beta's single notification,
        // against alfa's 6.
        assertEquals(1, state.notifications.size)
        assertEquals(6, state.notificationsByConnection[saved.first { it.projectId == "prj_alfa" }.connectionId]!!.size)
    }
}
