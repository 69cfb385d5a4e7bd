/*
 * Walks one company through its detail screen while two connections are signed in. The steps are:
 * add a second company, open the first to load its services and categories, make it active,
 * re-enter its credentials, and delete it. A collector on uiState records whether the connection
 * id ever appeared in loadingCompanyConnectionIds, because that flag can be set and cleared
 * between two waitFor polls. After the removal, every per-connection map must have dropped the id,
 * and the server must be left with one open socket.
 */
package com.briberen.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.briberen.app.data.RealtimeConnectionState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CompanyDetailTest : BriberenAppTest() {
    /**
     * company is null where the form has no company field, as on the edit screen, and that field
     * is then left untouched.
     */
    private fun fill(company: String?, login: String, password: String) {
        company?.let { app.onNodeWithText("Компания").performTextInput(it) }
        app.onNodeWithText("Логин").performTextInput(login)
        app.onNodeWithText("Пароль").performTextInput(password)
    }

    @Test
    fun companyLoadsItsCatalogBecomesActiveIsReloggedAndRemoved() {
        signIn()
        app.onNodeWithText("Настройки").performClick()
        app.onNodeWithText("Компании").performClick()
        fill("beta", "ivanov", "alfa2024")
        app.onNodeWithText("Добавить").performScrollTo().performClick()
        // Adding a company also makes it the active session, so the session's project becomes the
        // beta one.
        waitFor("second company") { it.connections.size == 2 && it.session?.projectId == "prj_beta" && !it.isBusy }
        val alfa = state.connections.first { it.projectId == "prj_alfa" }
        val id = alfa.connectionId
        waitFor("both links live") { s -> s.connectionStatesByConnection.values.count { it == RealtimeConnectionState.Ready } == 2 }
        // Each connection keeps its own socket, so two ready connections mean two open sockets on
        // the server.
        assertEquals(2, server.openSocketCount())

        val sawLoading = AtomicBoolean()
        // Unconfined runs the collector on the emitting thread, so every emitted state is seen
        // rather than sampled.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            viewModel.uiState.collect { if (id in it.loadingCompanyConnectionIds) sawLoading.set(true) }
        }
        app.onNodeWithText("Альфа Логистика").performClick()
        waitFor("details") { id !in it.loadingCompanyConnectionIds && it.companyServicesByConnection[id].orEmpty().size == 2 }
        // The collector is cancelled once the details are in, so it does not outlive the test.
        watch.cancel()
        assertTrue(sawLoading.get())
        assertEquals(3, state.companyCategoriesByConnection[id]!!.size)
        listOf("Сервисы", "Почтовый шлюз", "Мониторинг", "Ошибки", "Доступность").forEach { app.onNodeWithText(it).assertExists() }

        app.onNodeWithText("Сделать активной").performClick()
        waitFor("alfa active") { it.session?.connectionId == id }
        app.onNodeWithText("Активная").assertExists()
        app.onNodeWithText("Сделать активной").assertDoesNotExist()

        app.onNodeWithText("Изменить").performClick()
        app.onNodeWithText("Подключение").assertExists()
        fill(null, "ivanov", "alfa2024")
        app.onNodeWithText("Сохранить").performClick()
        // A re-login issues a new token, so the wait also requires the active session's token to
        // differ from the one captured before the edit.
        waitFor("re-login") { s ->
            s.infoMessage == "Данные подключения Альфа Логистика обновлены." && !s.isBusy &&
                s.session?.connectionId == id && s.session?.userToken != alfa.userToken
        }
        // The active session must equal the stored connection, token included, which shows the
        // saved list was updated too.
        assertEquals(state.session, state.connections.single { it.connectionId == id })

        app.onNodeWithContentDescription("Назад").performClick()
        app.onNodeWithText("Удалить компанию").performScrollTo().performClick()
        waitFor("alfa gone from every per-connection map") { s ->
            s.connections.size == 1 && s.session?.projectId == "prj_beta" && !s.isBusy && id !in s.loadingCompanyConnectionIds &&
                listOf(s.notificationsByConnection, s.connectionStatesByConnection, s.companyServicesByConnection,
                    s.companyCategoriesByConnection, s.commandsByConnection).none { id in it.keys }
        }
        app.onNodeWithText("Альфа Логистика").assertDoesNotExist()
        app.onNodeWithText("Бета Сервис").assertExists()
        // The removed company's socket closes asynchronously, so the count is polled until only
        // beta's socket is left.
        app.waitUntil(20_000) { server.openSocketCount() == 1 }
    }
}
