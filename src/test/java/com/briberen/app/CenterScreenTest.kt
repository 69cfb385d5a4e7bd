package com.briberen.app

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

        // With no live socket, only the retry brings the server's new notification.
        app.runOnUiThread { viewModel.setUiActive(false) }
        app.waitUntil(20_000) { server.openSocketCount() == 0 }
        server.createNotification("alfa", "ivanov", "Пока не было связи", "Тело")
        app.onNodeWithText("Повторить").performClick()
        waitForText("Всего: 7")
        app.onNodeWithText("Непрочитанных: 4").assertExists()

        app.onNodeWithText("Компании").performClick()
        app.onNodeWithText("Обновить подключения").assertExists()
        app.onNodeWithContentDescription("Назад").performClick()
        app.onNodeWithText("Открыть уведомления").performClick()
        app.onNodeWithText("Прочитать все").assertExists()
        waitForText("Пока не было связи")
    }
}
