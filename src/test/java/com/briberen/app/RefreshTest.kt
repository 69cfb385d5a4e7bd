/*
 * With sockets closed by marking the UI inactive, the server gets a new alfa notification, a
 * deactivated alfa command and an ended beta token. A manual refresh must then bring the
 * notification and the command change into alfa, drop beta alone and report that the session
 * ended.
 */
package com.briberen.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RefreshTest : BriberenAppTest() {
    @Test
    fun refreshReloadsEveryConnectionAndOneEndedTokenStopsNoOther() {
        signIn()
        val alfa = state.session!!.connectionId
        viewModel.login("beta", "ivanov", "alfa2024")
        waitFor("two connections") { s ->
            s.connections.size == 2 && s.connections.all { s.notificationsByConnection[it.connectionId]?.isNotEmpty() == true && s.commandsByConnection[it.connectionId] != null }
        }
        // setUiActive(false) closes the sockets, so the notification created below can only arrive
        // through refresh.
        app.runOnUiThread { viewModel.setUiActive(false) }
        app.waitUntil(20_000) { server.openSocketCount() == 0 }
        val id = server.createNotification("alfa", "ivanov", "Без сокета", "Только через обновление")
        server.changeCatalog("alfa", "cmd_alfa_flush", active = false)
        // Only beta's single token is ended, and alfa's stays valid.
        server.endToken(server.tokensOf("beta", "ivanov").single())

        viewModel.refresh()
        // connections.size == 1 means beta was dropped while alfa still refreshed.
        waitFor("refreshed") { s -> s.notificationsByConnection[alfa].orEmpty().any { it.id == id } && s.connections.size == 1 && !s.isBusy }
        assertFalse(state.commandsByConnection.getValue(alfa).first { it.id == "cmd_alfa_flush" }.active)
        assertEquals(listOf(alfa), state.connections.map { it.connectionId })
        assertEquals("Сессия компании завершена. Войдите снова, чтобы продолжить.", state.infoMessage)
        // 7 is the earlier inbox plus the notification created while offline.
        assertEquals(7, state.notificationsByConnection.getValue(alfa).size)
    }
}
