/*
 * Runs each of the app's WorkManager jobs against the shared test server: push-token sync,
 * read-mark sync, push delivery as a notification, and logout of a removed connection. Work runs
 * on a test WorkManager with a synchronous executor. runAll meets queued requests' constraints by
 * hand, so the server is checked before and after each job.
 */
package com.briberen.app.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.briberen.app.BriberenAppTest
import com.briberen.app.data.BriberenApi
import com.briberen.app.data.BriberenNotificationStatus
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WorkersTest : BriberenAppTest() {
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** Meets the network constraint of every unfinished request under the name, until all have succeeded. */
    private fun runAll(name: String) = app.waitUntil(20_000) {
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
        // Constraints are met only for unfinished requests. The wait ends once some exist and all
        // have succeeded, and fails after 20 seconds.
        infos.filterNot { it.state.isFinished }.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        infos.isNotEmpty() && infos.all { it.state == WorkInfo.State.SUCCEEDED }
    }

    /**
     * Reads the status the server holds, using the signed-in user's only token.
     */
    private fun serverStatus(id: String) = runBlocking {
        BriberenApi(OkHttpClient()).getNotification(server.baseUrl, server.tokensOf("alfa", "ivanov").single(), id).status
    }

    @Test
    fun eachWorkerDoesItsWorkAgainstTheServer() {
        listOf("briberen-notification-read-sync", "briberen-logout").forEach { name ->
            assertTrue("onCreate enqueues $name", WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().isNotEmpty())
        }
        // The app has started; its WorkManager gives way to one whose constraints the test meets.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        signIn()

        BriberenPushCoordinator.onToken(BriberenPushProvider.FCM, "fcm-token-1")
        runAll("briberen-push-token-sync")
        // The server's record ties the FCM token to the signed-in project and user.
        assertEquals(listOf("fcm:fcm-token-1@prj_alfa/usr_ivanov"), server.pushTokens())

        viewModel.markNotificationRead("ntf_004")
        waitFor("read locally") { s -> s.notifications.any { it.id == "ntf_004" && it.status == BriberenNotificationStatus.Read } }
        // Marking read changes local state first, and the server still reports Sent until the
        // read-sync work runs.
        assertEquals(BriberenNotificationStatus.Sent, serverStatus("ntf_004"))
        runAll("briberen-notification-read-sync")
        assertEquals(BriberenNotificationStatus.Read, serverStatus("ntf_004"))

        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        BriberenPushDeliveryWorker.enqueue(
            context,
            mapOf("notificationId" to "ntf_005", "projectId" to "prj_alfa", "recipientId" to "usr_ivanov", "title" to "График нагрузки"),
        )
        // The main looper is advanced in 100 ms steps while waiting, for up to 20 seconds, for the
        // posted notification.
        app.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); posted.size == 1 }
        assertEquals("График нагрузки", posted.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        viewModel.removeConnection(state.session!!.connectionId)
        waitFor("connection removed") { it.connections.isEmpty() }
        // Removing the connection leaves its token on the server. Only the logout work revokes it,
        // along with the push token.
        assertEquals(1, server.tokensOf("alfa", "ivanov").size)
        runAll("briberen-logout")
        assertEquals(emptyList<String>(), server.tokensOf("alfa", "ivanov"))
        assertEquals(emptyList<String>(), server.pushTokens())
    }
}
