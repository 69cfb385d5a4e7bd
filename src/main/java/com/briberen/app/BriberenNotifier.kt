/*
 * Turns a stored notification record into a system notification, after picking the session it
 * belongs to and passing it through the read-status, permission, already-shown, preference,
 * category and open-inbox checks. showAlert runs each delivery under the companion mutex, so the
 * shown-check, the post and markShown happen as one sequence within the process. A posted
 * notification, or one suppressed because the inbox is showing it, is recorded in the caller's
 * notification store under its id and connection id, and later calls use that record to skip it.
 * Tapping the notification opens MainActivity with those ids as extras.
 */
package com.briberen.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.briberen.app.data.BriberenClientPolicy
import com.briberen.app.data.BriberenNotificationPriority
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.BriberenPreferenceStore
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.BriberenSessionStore
import com.briberen.app.data.NotificationRecord
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BriberenNotifier(
    private val context: Context
) {
    private val notificationManager = NotificationManagerCompat.from(context)
    private val preferenceStore = BriberenPreferenceStore(context)
    private val sessionStore = BriberenSessionStore(context)

    /**
     * Runs before every delivery, so it must be repeatable: creating a channel that already exists
     * only updates it, and the legacy sync channel and its notification are removed each time.
     */
    fun ensureChannels() {
        // If the system service is unavailable, no channel is created and the legacy cleanup is
        // skipped too.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            ALERT_CHANNEL_ID,
            "Аэрограм: уведомления",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Системные уведомления Аэрограма."
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
        manager.deleteNotificationChannel(LEGACY_SYNC_CHANNEL_ID)
        notificationManager.cancel(LEGACY_SYNC_NOTIFICATION_ID)
    }

    suspend fun showAlert(
        notification: NotificationRecord,
        notificationStore: BriberenNotificationStore,
        connectionId: String? = null
    ) {
        deliveryMutex.withLock {
            showAlertLocked(notification, notificationStore, connectionId)
        }
    }

    private suspend fun showAlertLocked(
        notification: NotificationRecord,
        notificationStore: BriberenNotificationStore,
        connectionId: String?
    ) {
        ensureChannels()
        val sessions = sessionStore.getSessions()
        // A given connectionId must match a session exactly, with the same project and recipient.
        // Otherwise BriberenClientPolicy chooses the session using the configured base URL. With
        // no session the method returns, and nothing is posted or marked shown.
        val session = if (connectionId != null) {
            sessions.firstOrNull {
                it.connectionId == connectionId &&
                    it.projectId == notification.projectId &&
                    it.userId == notification.recipientId
            }
        } else {
            BriberenClientPolicy.matchingSession(
                sessions,
                notification.projectId,
                notification.recipientId,
                BriberenServerConfig.baseUrl
            )
        } ?: return
        if (notification.status == BriberenNotificationStatus.Read) return
        if (!canPostNotifications()) {
            return
        }
        // Shown state is keyed per connection, so the same notification id can still appear once
        // for each connection.
        if (notificationStore.hasBeenShown(notification.id, session.connectionId)) {
            return
        }
        val preferences = preferenceStore.getPreferences()
        if (!preferences.allowNotifications) {
            return
        }
        // A record without a categoryId is filtered by its channel instead.
        val category = notification.categoryId ?: notification.channel
        if (!preferences.isCategoryEnabled(session.connectionId, category)) {
            return
        }
        // Marked shown even though nothing is posted, so a later push for it stays quiet after the
        // inbox closes.
        if (BriberenForegroundState.isShowing(session.connectionId, notification)) {
            notificationStore.markShown(notification.id, session.connectionId)
            Log.i(TAG, "System notification suppressed while the inbox is open.")
            return
        }
        val important = notification.priority == BriberenNotificationPriority.Important
        // Important notifications always make sound. For example, a normal one during quiet hours,
        // or with sound switched off, is posted silently.
        val silent = !important && (preferences.isQuietHoursNow() || !preferences.soundEnabled)
        val baseBody = if (preferences.previewEnabled) {
            notification.body
        } else {
            "Откройте Аэрограм, чтобы прочитать сообщение."
        }
        // For example, a body ending in two attachment markers with three attachments is stripped
        // of both markers, and a single plural marker is appended below.
        val cleanBody = if (notification.attachments.isNotEmpty()) {
            // Drop attachment markers already present at the end of the body;
            // a single marker is appended below from the attachment count.
            notification.body.replace(Regex("(?:\\s*\\(вложени(?:е|я)\\))+$"), "").trimEnd()
        } else {
            notification.body
        }
        // One attachment gets the singular marker, two or more get the plural one, and none gets
        // no marker.
        val attachmentMarker = when (notification.attachments.size) {
            1 -> "(вложение)"
            in 2..Int.MAX_VALUE -> "(вложения)"
            else -> null
        }
        // With previews off, the placeholder text is shown instead of the body, but the attachment
        // marker is still appended.
        val bodyText = if (preferences.previewEnabled) cleanBody else baseBody
        val summary = listOfNotNull(
            bodyText.takeIf { it.isNotBlank() },
            attachmentMarker
        ).joinToString(" ")
        // Counts distinct server and project pairs across all stored sessions, not just this one,
        // to decide whether the company name is needed to tell sources apart.
        val distinctProjects = sessions
            .distinctBy { "${it.baseUrl}|${it.projectId}" }
        val sourceLabel = sourceLabel(
            notification = notification,
            includeCompany = distinctProjects.size > 1
        )
        val title = if (important) {
            "🚨 ${notification.title}"
        } else {
            notification.title
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        try {
            // The tag is the connection id and the id is the notification id's hash. Posting the
            // same pair again replaces the earlier notification instead of adding another.
            notificationManager.notify(
                session.connectionId,
                notification.id.hashCode(),
                NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_briberen)
                    .setContentTitle(title)
                    .setContentText(summary)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
                    .setSubText(sourceLabel)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(
                        if (preferences.previewEnabled) {
                            NotificationCompat.VISIBILITY_PUBLIC
                        } else {
                            NotificationCompat.VISIBILITY_PRIVATE
                        }
                    )
                    .setAutoCancel(true)
                    .setSilent(silent)
                    .setContentIntent(mainActivityIntent(notification, session))
                    .build()
            )
        } catch (_: SecurityException) {
            // Permission was revoked between the check and the post. The record is not marked
            // shown, so a later call can post it again.
            Log.w(TAG, "Notification permission changed before delivery.")
            return
        }
        // Marked only after a successful post. A return at any earlier step leaves the record
        // eligible for the next call.
        notificationStore.markShown(notification.id, session.connectionId)
        Log.i(TAG, "System notification posted from push payload.")
    }

    /**
     * Below Android 13 no runtime permission is needed, so this returns true there.
     */
    fun canPostNotifications(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun mainActivityIntent(
        notification: NotificationRecord,
        session: BriberenSession
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_NOTIFICATION_ID, notification.id)
            putExtra(MainActivity.EXTRA_PROJECT_ID, notification.projectId)
            putExtra(MainActivity.EXTRA_CONNECTION_ID, session.connectionId)
            putExtra(MainActivity.EXTRA_RECIPIENT_ID, session.userId)
            // The URI and request code both combine the connection id and notification id, so each
            // notification gets its own PendingIntent. FLAG_UPDATE_CURRENT therefore cannot
            // overwrite the extras of a different notification.
            data = Uri.Builder().scheme("briberen").authority("notification")
                .appendPath(session.connectionId).appendPath(notification.id).build()
        }
        return PendingIntent.getActivity(
            context,
            "${session.connectionId}:${notification.id}".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * For example, service "Billing" and company "Acme" give "Billing (Acme)" when includeCompany
     * is true, and "Billing" when it is false. With a blank service the result is "Acme" only when
     * the company is included, otherwise null and no subtext is shown.
     */
    private fun sourceLabel(
        notification: NotificationRecord,
        includeCompany: Boolean
    ): String? {
        val service = notification.serviceName?.trim().orEmpty()
        val company = notification.projectName?.trim().orEmpty()
        return when {
            service.isNotBlank() && includeCompany && company.isNotBlank() -> "$service ($company)"
            service.isNotBlank() -> service
            includeCompany && company.isNotBlank() -> company
            else -> null
        }
    }

    companion object {
        const val ALERT_CHANNEL_ID = "briberen_alerts"
        private const val LEGACY_SYNC_CHANNEL_ID = "briberen_sync"
        private const val LEGACY_SYNC_NOTIFICATION_ID = 1001
        private const val TAG = "BriberenPush"

        // Process-wide lock so concurrent callers run the shown-check and the
        // post as one sequence.
        internal val deliveryMutex = Mutex()
    }
}
