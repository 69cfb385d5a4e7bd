/*
 * Checks two BriberenRepository guards: notification paging aborts when the server hands back the
 * cursor it was just sent, and realtime only connects to a WebSocket address sharing the cloud
 * address's origin. It also pins how a typed cloud address is normalised and turned into a
 * WebSocket URL.
 */
package com.briberen.app.data

import androidx.test.core.app.ApplicationProvider
import com.briberen.host.AndroidKeyStoreStandIn
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val repository by lazy { BriberenRepository(ApplicationProvider.getApplicationContext()) }

    /**
     * The timeout turns an endless paging loop into a failure instead of a hung run.
     */
    @Test(timeout = 30_000)
    fun pagingStopsWhenTheServerRepeatsItsCursor() {
        val mock = MockWebServer()
        repeat(3) { mock.enqueue(MockResponse().setBody("""{"items":[],"nextCursor":"same"}""")) }
        mock.start()
        try {
            val session = BriberenSession(baseUrl = mock.url("/").toString().trimEnd('/'), wsUrl = "", projectId = "p1", userToken = "t1", userId = "u1")
            runBlocking { repository.saveSession(session) }
            val error = assertThrows(IllegalStateException::class.java) { runBlocking { repository.refreshNotifications(session) } }
            assertEquals("Сервер вернул повторяющийся курсор уведомлений.", error.message)
            // The second request already carried cursor same and got same back, so paging stops
            // after two requests and the third queued reply is never taken.
            assertEquals(2, mock.requestCount)
            mock.takeRequest()
            assertEquals("same", mock.takeRequest().requestUrl!!.queryParameter("cursor"))
        } finally {
            mock.shutdown()
        }
    }

    @Test
    fun realtimeAddressesComeFromTheCloudAddressAndMustShareItsOrigin() {
        // Blank input throws. A bare host gets https and loses surrounding spaces and the trailing
        // slash, while an explicit http scheme and port are kept.
        assertEquals("https://api.example", repository.sanitizeBaseUrl("  api.example/ "))
        assertEquals("http://127.0.0.1:8787", repository.sanitizeBaseUrl("http://127.0.0.1:8787/"))
        assertThrows(IllegalArgumentException::class.java) { repository.sanitizeBaseUrl("  ") }
        // The WebSocket address maps https to wss and http to ws, then appends /v1/ws.
        assertEquals("wss://api.example/v1/ws", repository.deriveWsUrl("api.example"))
        assertEquals("ws://127.0.0.1:8787/v1/ws", repository.deriveWsUrl("http://127.0.0.1:8787/"))

        val calls = mutableListOf<String>()
        // A dynamic proxy records every listener call as name(args). It answers getRecipientId
        // with u1 and every other call with Unit.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BriberenRealtimeClient.Listener::class.java)) { _, method, args ->
            calls += method.name + args.orEmpty().joinToString(",", "(", ")")
            if (method.name == "getRecipientId") "u1" else Unit
        } as BriberenRealtimeClient.Listener
        val session = BriberenSession(baseUrl = "https://api.example", wsUrl = "wss://other.example/v1/ws", projectId = "p1", userToken = "t1", userId = "u1")
        repository.connectRealtime(session, listener)
        assertEquals(listOf("onFailure(Адрес WebSocket не соответствует адресу облака.)"), calls)

        calls.clear()
        // The same origin with a different path is accepted and connecting starts, so the
        // connection is torn down afterwards.
        repository.connectRealtime(session.copy(wsUrl = "wss://api.example/v1/realtime"), listener)
        assertEquals("onConnecting()", calls.first())
        repository.disconnectRealtime(session.connectionId)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }
}
