/*
 * Starts from an empty app. Once hydration ends, a wrong password typed into the login form must
 * leave an error and no session. A correct login through the view model must then create one
 * session that is also the only saved connection, and the main tabs must appear.
 */
package com.briberen.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : BriberenAppTest() {
    @Test
    fun refusedLoginKeepsNoSessionThenALoginSavesTheActiveConnection() {
        waitFor("hydration") { !it.isHydrating }
        app.onNodeWithText("Компания").performTextInput("alfa")
        app.onNodeWithText("Логин").performTextInput("ivanov")
        app.onNodeWithText("Пароль").performTextInput("wrong")
        app.onNodeWithText("Войти").performClick()
        waitFor("refusal") { it.errorMessage != null && !it.isBusy }
        assertEquals("Неверный логин или пароль.", state.errorMessage)
        assertNull(state.session)

        // The second attempt calls the view model directly instead of retyping the form.
        viewModel.login("alfa", "ivanov", "alfa2024")
        waitFor("login") { it.session != null && !it.isBusy }
        assertTrue(state.infoMessage!!.startsWith("Вход выполнен в"))
        // A single login yields a one-element connection list that equals the active session.
        assertEquals(listOf(state.session), state.connections)
        assertEquals("prj_alfa", state.session!!.projectId)
        app.onNodeWithText("Уведомления").assertExists()
        app.onNodeWithText("Команды").assertExists()
    }
}
