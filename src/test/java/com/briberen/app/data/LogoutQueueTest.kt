/*
 * Drives BriberenRepository against the shared TestHost server with three saved sessions: one
 * live, one whose token the server has already ended, and one whose base URL is unreachable.
 * Logging out moves all three into BriberenLogoutStore. A single sync pass then leaves only the
 * unreachable one queued.
 */
package com.briberen.app.data

import androidx.test.core.app.ApplicationProvider
import com.briberen.app.TestHost
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logouts are queued before the connection goes; a pass sends them, keeps what can't reach its
 *  server, counts a 401 as done, and push registration waits while any is pending. (The app's
 *  workers never run here: Robolectric's network is not validated.) */
@RunWith(RobolectricTestRunner::class)
class LogoutQueueTest {
    @Test
    fun unreachableLogoutsStayQueuedAndBlockPushRegistration(): Unit = runBlocking {
        val server = TestHost.server
        val repository = BriberenRepository(ApplicationProvider.getApplicationContext())
        val live = repository.loginSession(server.baseUrl, "alfa", "ivanov", "alfa2024", "Test")
        val ended = repository.loginSession(server.baseUrl, "beta", "sidorov", "beta-pass", "Test")
        // This copy, with connection id offline, points at a local port the test expects nothing
        // to answer on. It is the one logout left queued afterwards.
        val offline = live.copy(baseUrl = "http://127.0.0.1:1", connectionId = "offline")
        listOf(live, ended, offline).forEach { repository.saveSession(it) }
        server.endToken(ended.userToken)

        repository.logoutAndClearSessions()
        assertTrue(repository.getSavedSessions().isEmpty())
        assertEquals(3, BriberenLogoutStore(ApplicationProvider.getApplicationContext()).pending().size)

        // The pass returns true even though one logout stays queued, and the ended token's 401
        // counts as done.
        assertTrue(repository.syncPendingLogouts())
        assertEquals(emptyList<String>(), server.tokensOf("alfa", "ivanov"))
        val left = BriberenLogoutStore(ApplicationProvider.getApplicationContext()).pending()
        assertEquals(listOf("http://127.0.0.1:1"), left.map { it.baseUrl })
        // While a logout is still pending, push-token registration throws IOException instead of
        // registering.
        assertThrows(IOException::class.java) { runBlocking { repository.syncPushTokens(ended) } }
    }
}
