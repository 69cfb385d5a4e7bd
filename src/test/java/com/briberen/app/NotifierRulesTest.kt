/*
 * Calls BriberenNotifier.showAlert directly under Robolectric and reads back what
 * NotificationManager holds, to check when a system notification is posted and how it looks. show
 * saves the preferences, clears all posts, then returns the single notification left, so each call
 * sees only its own post. Two saved sessions share project and user but differ in connection id,
 * and record ids come from a counter kept across methods. The first test covers repeats,
 * permission, categories and foreground suppression. The second covers quiet hours, sound,
 * preview, priority and attachment markers.
 */
package com.briberen.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.briberen.app.data.BriberenClientPreferences
import com.briberen.app.data.BriberenNotificationPriority
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.BriberenPreferenceStore
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.BriberenSessionStore
import com.briberen.app.data.NotificationAttachment
import com.briberen.app.data.NotificationRecord
import com.briberen.host.AndroidKeyStoreStandIn
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifierRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    /**
     * connectionId is not passed, so it comes from the constructor's default; the copy below sets
     * its own to make a second connection.
     */
    private val session = BriberenSession(BriberenServerConfig.baseUrl, "ws://x", "p1", userToken = "t1", userId = "u1")
    private val other = session.copy(baseUrl = "http://other.example", userToken = "t2", connectionId = "other|p1|u1")
    /**
     * Each record gets a fresh id from next, status Sent and category cat1, plus one attachment
     * per file name, with the name also ending its URL.
     */
    private fun record(body: String = "B", vararg files: String) = NotificationRecord(
        "n${next++}", "p1", "u1", "push", "T", body, BriberenNotificationStatus.Sent, "2026-01-01T00:00:00Z", null, null, null,
        categoryId = "cat1", attachments = files.map { NotificationAttachment("http://x/$it", it, null, null) },
    )

    /** Shows the record under the preferences; returns what was posted, or null. */
    private fun show(
        record: NotificationRecord,
        preferences: BriberenClientPreferences = BriberenClientPreferences(),
        connection: BriberenSession = session,
    ): Notification? = runBlocking {
        BriberenPreferenceStore(context).savePreferences(preferences)
        // Clearing first makes singleOrNull return this call's post; two posts would also give
        // null.
        notifications.cancelAll()
        BriberenNotifier(context).showAlert(record, BriberenNotificationStore(context), connection.connectionId)
        shadowOf(notifications).allNotifications.singleOrNull()
    }

    /**
     * Title and text are read back from the notification's extras.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * A post counts as silent when its group alert behaviour is GROUP_ALERT_SUMMARY.
     */
    private val Notification.silent get() = groupAlertBehavior == Notification.GROUP_ALERT_SUMMARY

    @Test
    fun postsOncePerIdAndConnectionAndOnlyWhenAllowed() {
        val first = record()
        assertEquals("T", show(first)!!.title)
        // The same id on the same connection is not posted twice.
        assertNull(show(first))
        // The same id under the other connection id is posted again, so the repeat rule is keyed
        // by id and connection together.
        assertTrue(show(first, connection = other) != null)
        assertNull(show(record(), BriberenClientPreferences(allowNotifications = false)))
        // The category switch is stored per connection and category, and turning off cat1 stops
        // records of cat1.
        assertNull(show(record(), BriberenClientPreferences().withCategoryEnabled(session.connectionId, "cat1", false)))
        // A record already Read is not posted.
        assertNull(show(record().copy(status = BriberenNotificationStatus.Read)))
        BriberenForegroundState.setNotificationCenterVisible(true)
        // The matcher claims every inbox of the first connection; with the notification center
        // visible, its records are not posted.
        BriberenForegroundState.setInboxMatcher { connectionId, _ -> connectionId == session.connectionId }
        val whileOpen = record()
        assertNull(show(whileOpen))
        BriberenForegroundState.setNotificationCenterVisible(false)
        // Even after the center is hidden, the same record is not posted again.
        assertNull(show(whileOpen))
    }

    @Test
    fun quietSoundPreviewImportanceAndAttachmentMarkersShapeThePost() {
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        // The quiet window runs from an hour before now to an hour after, centring it on the
        // current time.
        val now = LocalTime.now()
        val quiet = BriberenClientPreferences(
            quietHoursEnabled = true, quietHoursStart = now.minusHours(1).format(hhmm), quietHoursEnd = now.plusHours(1).format(hhmm),
        )
        assertFalse(show(record())!!.silent)
        assertTrue(show(record(), quiet)!!.silent)
        assertTrue(show(record(), BriberenClientPreferences(soundEnabled = false))!!.silent)
        // Important priority is not silenced by quiet hours, and its title gets a prefix.
        val important = show(record().copy(priority = BriberenNotificationPriority.Important), quiet)!!
        assertFalse(important.silent)
        assertEquals("🚨 T", important.title)
        // With preview off, the body is replaced by a fixed prompt.
        assertEquals("Откройте Аэрограм, чтобы прочитать сообщение.", show(record(), BriberenClientPreferences(previewEnabled = false))!!.text)
        // One attachment appends the singular marker to the body.
        assertEquals("Hi (вложение)", show(record("Hi", "a.txt"))!!.text)
        // Markers already in the body are removed, and the plural one is appended once for two
        // files: "Hi (вложение) (вложения)" becomes "Hi (вложения)".
        assertEquals("Hi (вложения)", show(record("Hi (вложение) (вложения)", "a.txt", "b.png"))!!.text)
        // With an empty body, the marker alone is the text.
        assertEquals("(вложение)", show(record("", "a.txt"))!!.text)
    }

    companion object {
        // Ids stay unique across methods: the shown-ids store outlives each method in this JVM.
        private var next = 0

        @BeforeClass
        @JvmStatic
        fun setUp() = AndroidKeyStoreStandIn.install()
    }

    init {
        // The permission is granted so the null results above come from the rules under test.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            // Both connections are saved so each is a known connection when showAlert runs.
            BriberenSessionStore(context).saveSession(session)
            BriberenSessionStore(context).saveSession(other)
        }
    }
}
