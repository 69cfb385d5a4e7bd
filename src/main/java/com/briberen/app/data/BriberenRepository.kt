/*
 * Manages several server connections at once, each a saved session keyed by connectionId, over one
 * shared OkHttp client used for both BriberenApi calls and realtime sockets. A session comes from
 * loginSession and is stored by saveSession, which also schedules push token sync. The refresh
 * methods pull data from the server, and inbox writes first confirm, under
 * BriberenNotifier.deliveryMutex, that the session is still saved with the same token. Read
 * receipts and logouts are queued locally and sent later through syncPendingNotificationReads and
 * syncPendingLogouts. Realtime clients are held one per connection, and events from a client no
 * longer registered are dropped.
 */
package com.briberen.app.data

import android.app.NotificationManager
import android.content.Context

import com.briberen.app.BriberenNotificationStore
import com.briberen.app.BriberenNotifier
import com.briberen.app.push.BriberenLogoutSyncWorker
import com.briberen.app.push.BriberenNotificationReadSyncWorker
import com.briberen.app.push.BriberenPushCoordinator

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Per-connection state is keyed by connectionId; writes to saved sessions and the inbox are made
 * under BriberenNotifier.deliveryMutex.
 */
class BriberenRepository(context: Context) {
    /**
     * Connect is capped at 15 s and each read at 20 s, and callTimeout caps a whole call at 30 s;
     * realtime clients reuse this same client.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
    private val api = BriberenApi(okHttpClient)
    /**
     * A client's presence here marks it as current for its connection; the wrapped listeners in
     * connectRealtime read this map to decide whether to forward events.
     */
    private val realtimeClients = ConcurrentHashMap<String, BriberenRealtimeClient>()
    private val sessionStore = BriberenSessionStore(context)
    private val notificationStore = BriberenNotificationStore(context)
    private val preferenceStore = BriberenPreferenceStore(context)
    private val notificationReadStore = BriberenNotificationReadStore(context)
    private val appContext = context.applicationContext
    private val logoutStore = BriberenLogoutStore(appContext)
    private val inbox = BriberenInboxStore.get(appContext)
    fun cachedInbox(): Map<String, List<NotificationRecord>> = inbox.snapshot()
    val inboxFlow = inbox.flow
    val sessionsFlow = sessionStore.sessionsFlow
    val sessionFlow = sessionStore.sessionFlow
    val preferencesFlow = preferenceStore.preferencesFlow
    suspend fun getSavedSession(): BriberenSession? = sessionStore.getSession()
    suspend fun getSavedSessions(): List<BriberenSession> = sessionStore.sessionsFlow.first()

    suspend fun loginSession(
        baseUrlInput: String,
        company: String,
        login: String,
        password: String,
        deviceName: String
    ): BriberenSession {
        // The normalized URL is both sent to the API and stored in the session, so later calls use
        // the exact address that logged in.
        val normalizedBaseUrl = sanitizeBaseUrl(baseUrlInput)
        val result = api.login(
            baseUrl = normalizedBaseUrl,
            company = company,
            login = login,
            password = password,
            deviceName = deviceName
        )
        return BriberenSession(
            baseUrl = normalizedBaseUrl,
            wsUrl = result.wsUrl.ifBlank { deriveWsUrl(normalizedBaseUrl) },
            projectId = result.projectId,
            userToken = result.userToken,
            userId = result.userId,
            expiresAt = result.expiresAt,
            projectName = result.projectName,
            projectSlug = result.projectSlug,
            projectRole = result.projectRole,
        )
    }

    suspend fun refreshProjects(session: BriberenSession): List<ProjectMembership> = api.listProjects(session.baseUrl, session.userToken)

    suspend fun syncPushTokens(session: BriberenSession) {
        // Queued logouts are attempted first; the exception is thrown only when some of them are
        // still pending after that attempt.
        if (logoutStore.pending().isNotEmpty() && syncPendingLogouts()) {
            throw IOException("Ожидается подтверждение выхода из предыдущей сессии.")
        }
        // Each token is registered for the session's project in turn; an exception from one call
        // stops the loop and reaches the caller.
        for (token in BriberenPushCoordinator.tokensForSync()) {
            api.registerPushToken(
                baseUrl = session.baseUrl,
                userToken = session.userToken,
                projectId = session.projectId,
                provider = token.provider,
                token = token.token,
                installationId = token.installationId,
            )
        }
    }

    /**
     * Mirrors registration for the same token list, but identifies each token by provider and
     * installationId only.
     */
    private suspend fun unregisterPushTokens(session: BriberenSession) {
        for (token in BriberenPushCoordinator.tokensForSync()) {
            api.unregisterPushToken(
                baseUrl = session.baseUrl,
                userToken = session.userToken,
                projectId = session.projectId,
                provider = token.provider,
                installationId = token.installationId,
            )
        }
    }

    suspend fun refreshNotifications(session: BriberenSession): List<NotificationRecord> {
        val items = mutableListOf<NotificationRecord>()
        // Guards against a server cursor cycle: with cursors a, b, a, the third add returns false
        // and the loop throws instead of paging forever.
        val seenCursors = linkedSetOf<String>()
        var cursor: String? = null
        do {
            val page = api.listNotifications(session.baseUrl, session.userToken, cursor)
            items += page.items
            page.nextCursor?.let { next ->
                if (!seenCursors.add(next)) throw IllegalStateException("Сервер вернул повторяющийся курсор уведомлений.")
            }
            cursor = page.nextCursor
        } while (cursor != null)
        // Paging happens without the lock, which is taken only for the write; the session is
        // checked again because it may have been removed or re-tokened while paging.
        return BriberenNotifier.deliveryMutex.withLock {
            requireSavedSession(session)
            inbox.replace(
                session.connectionId,
                items.filter { it.projectId == session.projectId && it.recipientId == session.userId },
            )
        }
    }

    suspend fun restoreInbox() {
        inbox.restore()
    }

    suspend fun resetInbox(connectionId: String) = BriberenNotifier.deliveryMutex.withLock {
        inbox.removeConnection(connectionId)
    }

    suspend fun cachedNotification(session: BriberenSession, id: String): NotificationRecord? = inbox.get(session.connectionId, id)

    /**
     * require throws IllegalArgumentException for a record from another project or recipient, and
     * nothing is written.
     */
    suspend fun cacheNotification(session: BriberenSession, record: NotificationRecord): NotificationRecord = BriberenNotifier.deliveryMutex.withLock {
        requireSavedSession(session)
        require(record.projectId == session.projectId && record.recipientId == session.userId) { "Уведомление не принадлежит аккаунту." }
        inbox.upsert(session.connectionId, record)
    }

    /**
     * Matches on both connectionId and token, so a connection saved again with a new token fails;
     * check throws IllegalStateException. In this class it is called only while deliveryMutex is
     * held.
     */
    private suspend fun requireSavedSession(session: BriberenSession) {
        check(getSavedSessions().any { it.connectionId == session.connectionId && it.userToken == session.userToken }) {
            "Подключение уже удалено или обновлено."
        }
    }

    suspend fun recordRemoteRead(connectionId: String, notificationId: String, readAt: String?) = BriberenNotifier.deliveryMutex.withLock {
        // Events for a connection that is no longer saved are ignored silently; the token is not
        // compared here.
        if (getSavedSessions().any { it.connectionId == connectionId }) inbox.markRead(connectionId, notificationId, readAt)
    }

    suspend fun refreshNotificationCategories(session: BriberenSession): List<NotificationCategoryRecord> = api.listNotificationCategories(
        baseUrl = session.baseUrl,
        projectId = session.projectId,
        userToken = session.userToken,
    )

    suspend fun refreshServices(session: BriberenSession): List<ServiceRecord> = api.listServices(
        baseUrl = session.baseUrl,
        projectId = session.projectId,
        userToken = session.userToken,
    )

    suspend fun refreshClientCommands(session: BriberenSession): List<ClientCommandRecord> = api.listClientCommands(session.baseUrl, session.userToken)

    suspend fun executeClientCommand(session: BriberenSession, commandId: String): CommandExecutionResult = api.executeClientCommand(session.baseUrl, session.userToken, commandId)

    suspend fun fetchNotification(session: BriberenSession, notificationId: String): NotificationRecord = api.getNotification(
        baseUrl = session.baseUrl,
        userToken = session.userToken,
        notificationId = notificationId,
    ).let { cacheNotification(session, it) }

    suspend fun markNotificationRead(session: BriberenSession, notificationId: String): NotificationRecord {
        // fetchNotification caches the record it fetches, so either branch leaves the record in
        // the inbox unless the session check throws.
        val existing = cachedNotification(session, notificationId)
            ?: fetchNotification(session, notificationId)
        val pending = PendingNotificationRead(session.connectionId, notificationId)
        // Queuing the pending read and marking the inbox happen in one locked step, so a removal
        // cannot fall between them.
        BriberenNotifier.deliveryMutex.withLock {
            requireSavedSession(session)
            notificationReadStore.enqueue(pending)
            inbox.markRead(session.connectionId, notificationId)
        }
        BriberenNotificationReadSyncWorker.enqueue(appContext)
        // Falls back to a Read copy of the earlier record if the inbox no longer holds it.
        return inbox.get(session.connectionId, notificationId)
            ?: existing.copy(status = BriberenNotificationStatus.Read)
    }

    suspend fun syncPendingNotificationReads(): NotificationReadSyncResult {
        // Saved sessions are read once, so a session saved later in this pass has its pending
        // reads left for the next sync.
        val connections = getSavedSessions().associateBy(BriberenSession::connectionId)
        var removedSessions = 0
        var remainingAfterFailure = false
        val refusedConnections = mutableSetOf<String>()
        for (pending in notificationReadStore.pendingReads()) {
            // A connection whose token was refused earlier in this pass gets no more requests with it.
            if (pending.connectionId in refusedConnections) continue
            val session = connections[pending.connectionId]
            // Pending reads for a connection that no longer exists are dropped rather than
            // retried.
            if (session == null) {
                notificationReadStore.remove(pending)
                continue
            }
            try {
                deliverReadReceipt(session, pending)
            } catch (error: BriberenHttpException) {
                // A 401 removes the session only if its token is unchanged. removeSession also
                // clears its queued reads, so with three queued for c1 and a 401 on the first, the
                // other two are skipped here and gone from the store.
                if (error.statusCode == 401) {
                    removeSession(session.connectionId, session.userToken)
                    refusedConnections += session.connectionId
                    removedSessions += 1
                } else {
                    remainingAfterFailure = true
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                remainingAfterFailure = true
            }
        }
        return NotificationReadSyncResult(
            pending = notificationReadStore.pendingReads().size,
            removedSessions = removedSessions,
            retryRequired = remainingAfterFailure,
        )
    }

    private suspend fun deliverReadReceipt(session: BriberenSession, pending: PendingNotificationRead) {
        val id = pending.notificationId
        // The local inbox is marked before the request, and the queue entry is removed only after
        // the API call returns, so a failed call leaves it queued.
        inbox.markRead(session.connectionId, id)
        api.markNotificationRead(session.baseUrl, session.userToken, id)
        notificationReadStore.remove(pending)
    }

    suspend fun saveSession(
        session: BriberenSession,
        expectedToken: String? = null,
    ) {
        BriberenNotifier.deliveryMutex.withLock {
            // With expectedToken the save works as compare-and-set. This return leaves saveSession
            // entirely, so no token sync is scheduled when the stored token differs.
            if (expectedToken != null && !sessionStore.matches(session.connectionId, expectedToken)) return
            sessionStore.saveSession(session)
        }
        BriberenPushCoordinator.scheduleTokenSync()
    }

    suspend fun setActiveSession(connectionId: String) {
        sessionStore.setActiveSession(connectionId)
    }

    suspend fun removeSession(
        connectionId: String,
        expectedToken: String? = null,
    ) {
        BriberenNotifier.deliveryMutex.withLock {
            // Here too the return exits removeSession, leaving everything untouched when the
            // stored token differs. The cleanup below runs under the lock so delivery code cannot
            // write to the connection midway.
            if (expectedToken != null && getSavedSessions().none { it.connectionId == connectionId && it.userToken == expectedToken }) return
            sessionStore.removeSession(connectionId)
            val systemNotifications = appContext.getSystemService(NotificationManager::class.java)
            // System notifications for the connection are found by tag, which is the connectionId.
            systemNotifications?.activeNotifications?.filter { it.tag == connectionId }?.forEach { notification ->
                systemNotifications.cancel(notification.tag, notification.id)
            }
            disconnectRealtime(connectionId)
            notificationReadStore.removeForConnection(connectionId)
            inbox.removeConnection(connectionId)
            notificationStore.removeScope(connectionId)
        }
    }

    suspend fun logoutAndRemoveSession(connectionId: String) {
        val session = getSavedSessions().firstOrNull { it.connectionId == connectionId } ?: return
        // Throws before anything is queued or removed when no installation id is available.
        val installationId = BriberenPushCoordinator.installationId()
            ?: throw IllegalStateException("Installation is not initialized")
        // The logout is queued and its worker scheduled before local removal, so the server logout
        // can still be sent after the session is gone locally.
        logoutStore.enqueue(session, installationId)
        BriberenLogoutSyncWorker.enqueue(appContext)
        removeSession(connectionId, session.userToken)
    }

    suspend fun syncPendingLogouts(): Boolean {
        for (pending in logoutStore.pending()) {
            try {
                api.logout(pending.baseUrl, pending.token, pending.installationId)
                logoutStore.remove(pending.id)
            } catch (error: BriberenHttpException) {
                // A 401 means the token is already refused, so the entry counts as done. Other
                // HTTP errors and IOExceptions leave it queued, and any other exception
                // propagates.
                if (error.statusCode == 401) logoutStore.remove(pending.id)
            } catch (_: IOException) {
                // Left pending for the next sync.
            }
        }
        return logoutStore.pending().isNotEmpty()
    }

    suspend fun logoutAndClearSessions() {
        getSavedSessions().forEach { session ->
            logoutAndRemoveSession(session.connectionId)
        }
        // The shared notification store is cleared only when no saved session remains after the
        // loop.
        if (getSavedSessions().isNotEmpty()) return
        notificationStore.clear()
    }

    suspend fun savePreferences(value: BriberenClientPreferences) {
        preferenceStore.savePreferences(value)
    }

    fun connectRealtime(
        session: BriberenSession,
        listener: BriberenRealtimeClient.Listener,
    ) {
        // Only one client per connection; use reconnectRealtime to replace it.
        if (realtimeClients.containsKey(session.connectionId)) return
        val realtimeUrl = realtimeUrlFor(session).replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")
            .toHttpUrlOrNull()
        val baseUrl = session.baseUrl.toHttpUrlOrNull()
        // On a failed parse or a different origin, the listener gets onFailure and no client is
        // created.
        if (realtimeUrl == null || baseUrl == null || !BriberenClientPolicy.sameOrigin(baseUrl, realtimeUrl)) {
            listener.onFailure("Адрес WebSocket не соответствует адресу облака.")
            return
        }
        val client = BriberenRealtimeClient(okHttpClient)
        val wrappedListener = object : BriberenRealtimeClient.Listener {
            // Events from a client that was replaced or disconnected are dropped.
            private fun isCurrent() = realtimeClients[session.connectionId] === client

            // Passed through without the isCurrent check.
            override val recipientId: String
                get() = listener.recipientId

            override fun onConnecting() {
                if (isCurrent()) listener.onConnecting()
            }

            override fun onSessionReady(projectId: String, serverTime: String) {
                if (isCurrent()) listener.onSessionReady(projectId, serverTime)
            }

            override fun onNotificationCreated(notification: NotificationRecord) {
                if (isCurrent()) listener.onNotificationCreated(notification)
            }

            override fun onNotificationRead(notificationId: String, readAt: String?) {
                if (isCurrent()) listener.onNotificationRead(notificationId, readAt)
            }

            override fun onPong(serverTime: String) {
                if (isCurrent()) listener.onPong(serverTime)
            }

            override fun onAck(event: String, id: String) {
                if (isCurrent()) listener.onAck(event, id)
            }

            override fun onProtocolError(message: String) {
                if (isCurrent()) listener.onProtocolError(message)
            }

            override fun onCatalogChanged() {
                if (isCurrent()) listener.onCatalogChanged()
            }

            override fun onSessionsChanged() {
                if (isCurrent()) listener.onSessionsChanged()
            }

            override fun onHandshakeFailure(statusCode: Int) {
                if (isCurrent()) listener.onHandshakeFailure(statusCode)
            }

            override fun onClosed(code: Int, reason: String) {
                if (isCurrent()) listener.onClosed(code, reason)
            }

            override fun onFailure(message: String) {
                if (isCurrent()) listener.onFailure(message)
            }
        }
        // Registered before connect so callbacks fired during connection already pass isCurrent.
        realtimeClients[session.connectionId] = client
        // The client gets the original ws URL, not the rewritten one used for the check.
        client.connect(realtimeUrlFor(session), session.userToken, session.projectId, wrappedListener)
    }

    fun reconnectRealtime(
        session: BriberenSession,
        listener: BriberenRealtimeClient.Listener,
    ) {
        disconnectRealtime(session.connectionId)
        connectRealtime(session, listener)
    }

    fun disconnectRealtime() {
        // The values are copied first, then the map is cleared after every client is told to
        // disconnect.
        realtimeClients.values.toList().forEach { it.disconnect() }
        realtimeClients.clear()
    }

    fun disconnectRealtime(connectionId: String) {
        // Removed before disconnect, so callbacks fired while closing fail isCurrent and are not
        // forwarded.
        realtimeClients.remove(connectionId)?.disconnect()
    }

    fun sendRealtimePing() {
        realtimeClients.values.forEach { it.sendPing() }
    }

    fun sendRealtimeDelivered(connectionId: String, notificationId: String) {
        // Does nothing when the connection has no client.
        realtimeClients[connectionId]?.sendDelivered(notificationId)
    }

    fun sanitizeBaseUrl(input: String): String {
        val trimmed = input.trim().trimEnd('/')
        if (trimmed.isBlank()) throw IllegalArgumentException("Base URL is required.")
        return when {
            trimmed.startsWith("https://") || trimmed.startsWith("http://") -> {
                trimmed
            }

            else -> "https://$trimmed"
        }
    }

    fun deriveWsUrl(baseUrl: String): String {
        val normalized = sanitizeBaseUrl(baseUrl)
        val hostPart = normalized
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        return "$hostPart/v1/ws"
    }

    /**
     * A stored wsUrl is trimmed, and when blank the address is derived from baseUrl.
     */
    private fun realtimeUrlFor(session: BriberenSession): String = session.wsUrl.trim().ifBlank { deriveWsUrl(session.baseUrl) }
}
