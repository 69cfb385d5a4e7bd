/*
 * Signs in two companies, removes every connection from the about screen and checks that the app
 * returns to the login form. The logouts for both tokens are queued in BriberenLogoutStore.
 * Running BriberenLogoutSyncWorker by hand must empty that queue and leave the server with no
 * tokens for either user.
 */
package com.briberen.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.briberen.app.push.BriberenLogoutSyncWorker
import com.briberen.app.data.BriberenLogoutStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoveAllConnectionsTest : BriberenAppTest() {
    @Test
    fun removingAllConnectionsReturnsToLoginAndTheQueuedLogoutsReachTheServer() {
        signIn()
        // A different user on beta gives two connections with separate tokens to log out.
        viewModel.login("beta", "sidorov", "beta-pass")
        waitFor("two connections") { it.connections.size == 2 && !it.isBusy }
        app.onNodeWithText("Настройки").performClick()
        app.onNodeWithText("О приложении").performClick()
        app.onNodeWithText("Удалить все подключения").performClick()
        waitFor("login screen") { it.session == null && it.connections.isEmpty() && !it.isBusy }
        assertEquals("Все подключения удалены с этого телефона.", state.infoMessage)
        app.onNodeWithText("Войти").assertExists()

        // The logout work waits for a validated network, which Robolectric never reports; it is run
        // here as WorkManager would run it once online.
        val worker = TestListenableWorkerBuilder<BriberenLogoutSyncWorker>(context).build()
        // doWork is called directly, and its success covers both queued logouts.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // After the worker runs, no logout is left pending in the store.
        assertTrue(runBlocking { BriberenLogoutStore(context).pending() }.isEmpty())
        // Both users' token lists are joined so one check covers both.
        assertEquals(emptyList<String>(), server.tokensOf("alfa", "ivanov") + server.tokensOf("beta", "sidorov"))
    }
}
