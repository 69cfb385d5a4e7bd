/*
 * Stores push tokens from the supported providers and turns incoming push data into locally shown
 * notifications. Tokens go to PushTokenStore, and each new one schedules a sync worker. Incoming
 * messages are persisted as a delivery work request and are also delivered at once, both by way of
 * deliverMessage. initialize must run first: until then the stored context and token store are
 * null, so onToken, handleMessage and scheduleTokenSync do nothing.
 */
package com.briberen.app.push

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.briberen.app.BriberenNotificationStore
import com.briberen.app.BriberenNotifier
import com.briberen.app.BriberenServerConfig
import com.briberen.app.data.BriberenClientPolicy
import com.briberen.app.data.BriberenNotificationPriority
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.BriberenSessionStore
import com.briberen.app.data.NotificationRecord
import com.briberen.app.data.parseNotificationAttachments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object BriberenPushCoordinator {
  private const val TAG = "BriberenPush"
  @SuppressLint("StaticFieldLeak")
  private var appContext: Context? = null
  private var tokenStore: PushTokenStore? = null

  /**
   * Holds only the application context, so this singleton never keeps an activity alive, and
   * schedules a sync at startup without waiting for a new token.
   */
  fun initialize(context: Context) {
    appContext = context.applicationContext
    tokenStore = PushTokenStore(appContext!!)
    scheduleTokenSync()
  }

  fun onToken(provider: BriberenPushProvider, token: String) {
    val store = tokenStore ?: return
    // Blank tokens are neither saved nor trigger a sync.
    if (token.isBlank()) return
    store.save(provider, token)
    scheduleTokenSync()
  }

  fun tokensForSync(): List<BriberenPushToken> = tokenStore?.all().orEmpty()

  fun installationId(): String? = tokenStore?.installationId()

  fun scheduleTokenSync() {
    appContext?.let { BriberenPushTokenSyncWorker.enqueue(it) }
  }

  /**
   * The worker is enqueued before local delivery so a persisted copy exists if the process dies.
   * Failures in either step are logged, not thrown. runBlocking blocks the caller until delivery
   * ends.
   */
  fun handleMessage(data: Map<String, String>) {
    val context = appContext ?: return
    try {
      BriberenPushDeliveryWorker.enqueue(context, data)
    } catch (e: Exception) {
      Log.w(
        TAG,
        "Could not persist push delivery; attempting immediate local delivery."
      )
    }
    try {
      runBlocking(Dispatchers.IO) { deliverMessage(context, data) }
    } catch (e: Exception) {
      Log.w(
        TAG,
        "Immediate local push delivery deferred to the persisted worker."
      )
    }
  }

  suspend fun deliverMessage(context: Context, data: Map<String, String>) {
    // Without a notificationId the message cannot be identified, so it is dropped and only the key
    // names are logged.
    val notificationId = data["notificationId"].orEmpty()
    if (notificationId.isBlank()) {
      Log.w(
        TAG,
        "Push ignored: missing notificationId; keys=${data.keys.sorted()}"
      )
      return
    }
    // Missing fields become empty strings, channel falls back to "push", and title falls back to a
    // fixed default.
    val notification = NotificationRecord(
      id = notificationId,
      projectId = data["projectId"].orEmpty(),
      recipientId = data["recipientId"].orEmpty(),
      channel = data["channel"] ?: "push",
      title = data["title"] ?: "Уведомление",
      body = data["body"].orEmpty(),
      status = BriberenNotificationStatus.Sent,
      createdAt = data["createdAt"].orEmpty(),
      deliveredAt = null,
      readAt = null,
      url = data["url"],
      serviceName = data["serviceName"],
      projectName = data["projectName"],
      serviceId = data["serviceId"],
      categoryId = data["categoryId"],
      priority = if (data["priority"] == BriberenNotificationPriority.Important.wireValue) {
        BriberenNotificationPriority.Important
      } else {
        BriberenNotificationPriority.Normal
      },
      attachments = parseNotificationAttachments(data["attachments"])
    )
    // The message is shown only if a stored session matches its project, recipient and the current
    // server base URL. Otherwise it is dropped without a log.
    val session = BriberenClientPolicy.matchingSession(
      sessions = BriberenSessionStore(context).getSessions(),
      projectId = notification.projectId,
      recipientId = notification.recipientId,
      cloudUrl = BriberenServerConfig.baseUrl
    ) ?: return
    // The record returned by the cache is the one displayed, not the parsed one.
    val cached = BriberenRepository(context).cacheNotification(session, notification)
    BriberenNotifier(context).showAlert(
      notification = cached,
      notificationStore = BriberenNotificationStore(context),
      connectionId = session.connectionId,
    )
  }

}
