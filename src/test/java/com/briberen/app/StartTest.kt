package com.briberen.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest : BriberenAppTest() {
    @Test
    fun loadingGivesWayToLoginScreen() {
        waitFor("hydration") { !it.isHydrating }
        assertNull(state.session)
        app.onNodeWithText("Войти").assertExists()
        app.onNodeWithText("Пароль").assertExists()
    }
}
