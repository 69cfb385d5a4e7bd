package com.briberen.app

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.briberen.app.push.BriberenNotificationReadSyncWorker
import com.briberen.host.AndroidKeyStoreStandIn
import com.briberen.host.BriberenServer
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host's part for the tests, as the start does it: the server replacement on the port that
 *  briberen.baseUrl names (set by the build), and the key-store stand-in. One per test JVM. */
object TestHost {
    val server: BriberenServer by lazy {
        AndroidKeyStoreStandIn.install()
        BriberenServer().start()
    }
}

/** MainActivity as the app starts it, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
abstract class BriberenAppTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    val server: BriberenServer get() = TestHost.server
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val viewModel: BriberenViewModel get() = ViewModelProvider(app.activity)[BriberenViewModel::class.java]
    val state: BriberenUiState get() = viewModel.uiState.value

    fun waitFor(what: String = "condition", condition: (BriberenUiState) -> Boolean) {
        try {
            app.waitUntil(20_000) { condition(state) }
        } catch (e: Throwable) {
            throw AssertionError("Timed out waiting for $what; state: $state", e)
        }
    }

    /** Waits until the screen shows this text, scrolling the page's list to it where there is one. */
    fun waitForText(text: String) = app.waitUntil(20_000) {
        app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() || runCatching { scrollTo(text) }.isSuccess
    }

    /** Scrolls the page's list to the node with this text, as a person would before tapping it. */
    fun scrollTo(text: String) = app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))

    /** The page's list holds no node with this text, scrolled end to end. */
    fun assertNotListed(text: String) {
        val found = runCatching { scrollTo(text) }.isSuccess
        if (found) throw AssertionError("'$text' is listed")
    }

    /** Signs in through the login screen, as a person would. */
    fun signIn(company: String = "alfa", login: String = "ivanov", password: String = "alfa2024") {
        waitFor("hydration") { !it.isHydrating }
        app.onNodeWithText("Компания").performTextInput(company)
        app.onNodeWithText("Логин").performTextInput(login)
        app.onNodeWithText("Пароль").performTextInput(password)
        app.onNodeWithText("Войти").performClick()
        waitFor("login") { it.session != null && !it.isBusy }
    }

    /** The refresh that session.ready starts has ended (its list would otherwise replace one that arrives meanwhile). */
    fun refreshesSettled(): Boolean {
        val jobs = BriberenViewModel::class.java.getDeclaredField("notificationRefreshJobs").apply { isAccessible = true }.get(viewModel) as Map<*, *>
        return jobs.values.none { (it as Job).isActive }
    }

    /** Closes the server's side of every open socket, as a server restart or a dropped link would. */
    fun dropSocketsOnServer() {
        val sockets = server.javaClass.getDeclaredField("sockets").apply { isAccessible = true }.get(server) as List<*>
        synchronized(sockets) { sockets.toList() }.forEach { socket ->
            (socket!!.javaClass.getDeclaredField("ws").apply { isAccessible = true }.get(socket) as WebSocket).close(1001, "Перезапуск")
        }
    }

    /** Runs the read-sync worker once, as WorkManager would once the network is there. */
    fun syncReads(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<BriberenNotificationReadSyncWorker>(context).build().doWork() }

    /** The notification's status as the server holds it ("sent", "delivered", "read"). */
    fun serverStatus(id: String, company: String = "alfa", login: String = "ivanov"): String {
        val request = Request.Builder().url("${server.baseUrl}/v1/notifications/$id")
            .header("Authorization", "Bearer ${server.tokensOf(company, login).last()}").build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getString("status") }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startHost() {
            TestHost.server
        }
    }
}
