package com.briberen.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.briberen.app.data.RealtimeConnectionState
import org.junit.Test

class CenterScreenTest : BriberenAppTest() {
    @Test
    fun centerShowsTheConnectionAndItsCountsAndItsButtonsLeadOn() {
        signIn()
        val id = state.session!!.connectionId
        waitFor("ready") {
            it.connectionStatesByConnection[id] == RealtimeConnectionState.Ready && it.notifications.size == 6 && it.lastServerTime != null
        }
        app.onNodeWithText("Сводка").assertExists()
        app.onNodeWithText("Всего: 6").assertExists()
        app.onNodeWithText("Непрочитанных: 3").assertExists()
        app.onNodeWithText("Время сервера: ${formatAbsolute(state.lastServerTime)}").assertExists()
        app.onNodeWithText("Подключено").assertExists()

        // With the sockets dropped, the retry reconnects both connections before the backoff would
        // (the main looper's clock stands still) and brings the notification created meanwhile.
        viewModel.login("beta", "ivanov", "alfa2024")
        waitFor("two ready") { s ->
            s.connections.size == 2 && !s.isBusy && refreshesSettled() &&
                s.connections.all { s.connectionStatesByConnection[it.connectionId] == RealtimeConnectionState.Ready && s.notificationsByConnection[it.connectionId]?.isNotEmpty() == true }
        }
        dropSocketsOnServer()
        app.waitUntil(20_000) { app.onAllNodesWithText("Отключено").fetchSemanticsNodes().size == 2 }
        server.createNotification("alfa", "ivanov", "Пока не было связи", "Тело")
        app.onNodeWithText("Повторить").performClick()
        app.waitUntil(20_000) { app.onAllNodesWithText("Подключено").fetchSemanticsNodes().size == 2 }
        waitFor("listed") { s -> s.notificationsByConnection[id].orEmpty().size == 7 }

        app.onNodeWithText("Компании").performClick()
        app.onNodeWithText("Обновить подключения").assertExists()
        app.onNodeWithContentDescription("Назад").performClick()
        app.onNodeWithText("Открыть уведомления").performClick()
        app.onNodeWithText("Прочитать все").assertExists()
        waitForText("Пока не было связи")
    }
}
