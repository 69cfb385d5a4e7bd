/*
 * Checks a fresh start: once hydration ends with no saved session, the sign-in screen with its
 * password field appears, and the launcher label matches the name the app's texts use.
 */
package com.briberen.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest : BriberenAppTest() {
    @Test
    fun loadingGivesWayToLoginScreen() {
        // The launcher shows the name that the app's texts use.
        assertEquals("Аэрограм", app.activity.applicationInfo.loadLabel(app.activity.packageManager).toString())
        waitFor("hydration") { !it.isHydrating }
        assertNull(state.session)
        app.onNodeWithText("Войти").assertExists()
        app.onNodeWithText("Пароль").assertExists()
    }
}
