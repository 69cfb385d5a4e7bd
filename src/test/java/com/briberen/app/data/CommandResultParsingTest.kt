/*
 * Runs BriberenApi.executeClientCommand against a MockWebServer to show how a command's HTTP reply
 * becomes a CommandExecutionResult. A success keeps message, output, truncation, status and scalar
 * details. The error statuses shown come back as failed results with a message, while 403 throws
 * BriberenHttpException.
 */
package com.briberen.app.data

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CommandResultParsingTest {
    private val server = MockWebServer().apply { start() }
    private val api = BriberenApi(OkHttpClient())

    @After
    fun stop() = server.shutdown()

    private fun run(code: Int, body: String): CommandExecutionResult {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // The slash is trimmed because the client appends /v1/client/commands/{id}/execute itself,
        // as the first test's request path shows.
        return runBlocking { api.executeClientCommand(server.url("/").toString().trimEnd('/'), "tok", "cmd1") }
    }

    @Test
    fun successKeepsMessageOutputAndScalarFieldsAsDetails() {
        val result = run(200, """{"message":"ok","exitCode":0,"nested":{"a":1},"output":"line","truncated":true}""")
        assertTrue(result.success)
        assertEquals("ok", result.message)
        // Only scalar fields beyond the known ones reach details: exitCode appears, the nested
        // object does not.
        assertEquals("exitCode: 0", result.details)
        assertEquals("line", result.output)
        assertTrue(result.truncated)
        assertEquals(200, result.statusCode)
        assertEquals("/v1/client/commands/cmd1/execute", server.takeRequest().path)
    }

    @Test
    fun failuresAreResultsWithTheirMessageOrAStatusFallback() {
        // On failure, the error field supplies the message.
        assertEquals("bad", run(409, """{"error":"bad","output":5}""").message)
        // A body that is not JSON still yields a result, with a message chosen by status. The same
        // happens for 422 with an empty body and for 500 with no message.
        val gateway = run(504, "not json")
        assertFalse(gateway.success)
        assertEquals("Время ожидания выполнения истекло.", gateway.message)
        assertNull(gateway.details)
        assertNull(gateway.output)
        assertEquals("Обработчик компании завершился с ошибкой.", run(422, "").message)
        assertEquals("Не удалось выполнить команду (HTTP 500).", run(500, "{}").message)
    }

    @Test
    fun lostAccessThrowsLikeEveryOtherCall() {
        try {
            run(403, """{"message":"Нет доступа"}""")
            fail("403 must throw")
        } catch (e: BriberenHttpException) {
            assertEquals(403, e.statusCode)
            assertEquals("Нет доступа", e.message)
        }
    }
}
