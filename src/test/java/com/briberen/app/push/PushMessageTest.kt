/*
 * Feeds push payloads to the FCM, HMS and RuStore messaging services as their SDKs would. It then
 * checks what reaches the system notification tray and what a tap on it opens. The services are
 * built with Robolectric and called on a background thread while the main looper is advanced, so
 * delivery can finish.
 */
package com.briberen.app.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.hasText
import com.briberen.app.BriberenAppTest
import com.briberen.app.MainActivity
import com.briberen.app.data.BriberenNotificationStatus
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushMessageTest : BriberenAppTest() {
    /**
     * Every notification the shadow NotificationManager has recorded, read afresh on each access.
     */
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The recipient defaults to the signed-in user and can be swapped for one with no saved
     * connection.
     */
    private fun data(id: String, recipientId: String = "usr_ivanov") = mapOf(
        "notificationId" to id, "projectId" to "prj_alfa", "recipientId" to recipientId,
        "title" to "Письма отклонены", "body" to "12 писем отклонены сервером получателя.",
    )

    /** The push SDKs call onMessageReceived on a thread of their own, never the main one (it blocks until delivered). */
    private fun onPushThread(receive: () -> Unit) {
        val pushThread = thread { receive() }
        // The main looper's clock runs on meanwhile, so the app's main-thread work that delivery waits for proceeds.
        app.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !pushThread.isAlive }
    }

    @Test
    fun aPushPostsOneSystemNotificationAndTappingItOpensItsDetail() {
        // The start asked for the permission (Robolectric's SDK 35 starts it denied); "Allow" grants it.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        val fcm = Robolectric.buildService(BriberenFirebaseMessagingService::class.java).create().get()
        onPushThread { fcm.onMessageReceived(RemoteMessage.Builder("x").setData(data("ntf_004")).build()) }
        assertEquals(1, posted.size)
        val notification = posted.single()
        assertEquals("briberen_alerts", notification.channelId)

        // The tap's intent is read from the PendingIntent's shadow and handed to onNewIntent by
        // reflection, as if the running activity received it.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val launch = app.activity.intent
        app.runOnUiThread {
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(app.activity, tap)
        }
        // The detail screen is up once a node contains the created-at label, and opening it marks
        // the notification read in app state.
        app.waitUntil(20_000) { app.onAllNodes(hasText("Создано ·", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        waitFor("read on open") { s -> s.notifications.any { it.id == "ntf_004" && it.status == BriberenNotificationStatus.Read } }

        // The test rule finds its activity by the intent it launched it with; onNewIntent's setIntent replaced it.
        app.activity.intent = launch
        // HMS and RuStore take the same path; a message for no saved connection posts nothing.
        val hms = Robolectric.buildService(BriberenHmsMessagingService::class.java).create().get()
        val ruStore = Robolectric.buildService(BriberenRuStoreMessagingService::class.java).create().get()
        onPushThread {
            hms.onMessageReceived(com.huawei.hms.push.RemoteMessage(data("ntf_hms_1")))
            ruStore.onMessageReceived(ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(data("ntf_rs_1")))
            fcm.onMessageReceived(RemoteMessage.Builder("x").setData(data("ntf_other", recipientId = "usr_petrova")).build())
        }
        // Three in all: the first push plus the HMS and RuStore ones, while the payload for the
        // other recipient adds nothing.
        assertEquals(3, posted.size)
    }
}
