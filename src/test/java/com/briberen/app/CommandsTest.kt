/*
 * Drives the command screen against the test server. It opens the catalog and checks how it is
 * grouped. It runs one command while the server is held still, so the in-flight state can be seen,
 * and then runs a disabled command and reads the error dialog. Last, it points a catalog refresh
 * at a throwaway MockWebServer that answers 403 only on the command path. The connection must then
 * be left with an empty command list and a per-connection error message shown in place of the
 * commands.
 */
package com.briberen.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class CommandsTest : BriberenAppTest() {
    // The rows keep the catalog's order: Очистить очередь, Повторить отправку, Проверить серверы.
    private fun run(row: Int) = app.onAllNodes(hasText("Выполнить"))[row].performClick()

    /**
     * Closes the result dialog and waits for the view model to clear commandExecutionResult before
     * checking that the close button left the tree, so the next step does not find a stale dialog.
     */
    private fun closeResult() {
        app.onNodeWithText("Закрыть").performClick()
        waitFor("dialog gone") { it.commandExecutionResult == null }
        app.onNodeWithText("Закрыть").assertDoesNotExist()
    }

    @Test
    fun catalogShowsARunAnswersInADialogAndARefusedCatalogLeavesItsMessage() {
        signIn()
        app.onNodeWithText("Команды").performClick()
        waitForText("Команд: 3")
        app.onNodeWithText("Все подключения").assertExists()
        listOf("Почтовый шлюз", "Очередь", "Очистить очередь", "Повторить отправку", "Мониторинг", "Проверки", "Проверить серверы")
            .forEach(::scrollTo)

        // The server replacement answers nothing while its lock is held, so the run stays in flight.
        val serverLock = server.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(server)
        // While this block holds the monitor the run's request cannot be answered, so the
        // in-flight label and the disabled buttons are checked against a command still running;
        // leaving the block lets the answer through.
        synchronized(serverLock) {
            run(0)
            waitForText("Выполняется: Очистить очередь")
            // Every run button, not only the clicked one, must be disabled while a command runs;
            // each index is looked up afresh.
            app.onAllNodes(hasText("Выполнить")).fetchSemanticsNodes().indices
                .forEach { app.onAllNodes(hasText("Выполнить"))[it].assertIsNotEnabled() }
        }
        waitForText("Выполнено")
        // commandExecutionResult stays set until the dialog is closed, so the finished command's
        // name can still be read here.
        assertEquals("Очистить очередь", state.commandExecutionResult!!.commandName)
        app.onNodeWithText("Команда «Очистить очередь» выполнена").assertExists()
        closeResult()

        // The second row's command is inactive on the server, so its result is an error dialog
        // carrying the disabled-command text.
        run(1)
        waitForText("Ошибка")
        app.onNodeWithText("Команда «Повторить отправку» отключена.").assertExists()
        closeResult()

        // A 401/403 on the catalog alone (the server replacement can't answer one: its other catalog
        // calls fail first), from a server of the test's own.
        val refusing = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Only the command catalog path gets the 403 with a JSON message; every other call
                // answers an empty items list, so the refresh reaches the catalog.
                override fun dispatch(request: RecordedRequest) = if (request.path!!.startsWith("/v1/client/commands")) {
                    MockResponse().setResponseCode(403).setBody("""{"message":"Нет доступа"}""")
                } else {
                    MockResponse().setBody("""{"items":[]}""")
                }
            }
            start()
        }
        val session = state.session!!
        // Only baseUrl is swapped in the copy, so the connection id stays the same and results
        // land under the real connection's keys; trimEnd drops the slash that url("/") ends with.
        runBlocking { viewModel.refreshCompanyCatalog(session.copy(baseUrl = refusing.url("/").toString().trimEnd('/'))) }
        // The refresh was awaited inside runBlocking, so the server can be shut down before the
        // checks.
        refusing.shutdown()
        // A refused catalog leaves an empty list for the connection, not a missing entry.
        assertEquals(emptyList<Any>(), state.commandsByConnection[session.connectionId])
        val message = "Backend отклонил клиентскую сессию только для каталога команд (HTTP 403)."
        assertEquals(message, state.commandCatalogErrorsByConnection[session.connectionId])
        waitForText(message)
        app.onNodeWithText("Команд нет").assertExists()
    }
}
