/*
 * Keeps the UI state for one or more saved company connections and updates it from repository
 * flows and user actions. The init block collects four repository flows: the inbox, the session
 * list, the active session and the preferences. Each update is folded into _uiState, which the
 * screen reads through uiState. User actions run as coroutines in viewModelScope, most of them
 * through launchBusyAction, which sets isBusy and sends any failure to handleRequestFailure.
 * Realtime connections are opened only while setUiActive(true) is in effect: connectAll opens one
 * per saved session, and reconnect loops, the heartbeat and notification refresh jobs keep them
 * going until the UI goes inactive or the connection is removed.
 */
package com.briberen.app

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.AppThemeMode
import com.briberen.app.data.BriberenClientPolicy
import com.briberen.app.data.BriberenClientPreferences
import com.briberen.app.data.BriberenHttpException
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.ClientCommandRecord
import com.briberen.app.data.NotificationRecord
import com.briberen.app.data.RealtimeConnectionState
import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Built with the Application, so the repository, notifier and notification store all receive the
 * application context and not an activity.
 */
class BriberenViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = BriberenRepository(application.applicationContext)
    internal val notifier = BriberenNotifier(application.applicationContext)
    internal val notificationStore = BriberenNotificationStore(application.applicationContext)
    /**
     * Internal so that code in the same module, including the helpers constructed with this view
     * model, can read and update it; uiState is the read-only view for the screen.
     */
    internal val _uiState: MutableStateFlow<BriberenUiState> = MutableStateFlow(BriberenUiState())
    val uiState: StateFlow<BriberenUiState> = _uiState.asStateFlow()
    internal var currentSession: BriberenSession? = null
    /**
     * Holds at most one reconnect loop per connectionId; scheduleRealtimeReconnect enforces this
     * with putIfAbsent, and each loop removes its own entry when it ends.
     */
    internal val realtimeReconnectJobs = ConcurrentHashMap<String, Job>()
    /**
     * Holds one notification refresh per connection after a realtime reconnect; while an entry is
     * active, refreshNotificationsAfterRealtimeReconnect does nothing for that connection.
     */
    private val notificationRefreshJobs = ConcurrentHashMap<String, Job>()
    /**
     * The single pass that opens connections for all sessions; each new connectAll call cancels
     * the previous pass first.
     */
    private var connectAllJob: Job? = null
    /**
     * Gates every realtime connect and reconnect loop, and decides whether a preference change
     * reconnects or disconnects.
     */
    internal var isUiActive = false
    private var heartbeatJob: Job? = null
    /**
     * Keys of the form connectionId::commandId for commands in flight; add returns false for a
     * duplicate, which blocks a second run of the same command.
     */
    private val executingCommands = ConcurrentHashMap.newKeySet<String>()
    /**
     * Serializes read, transform and save of preferences, so two quick changes cannot overwrite
     * each other and the preferences collector never applies values while a save is running.
     */
    private val preferenceMutex = Mutex()

    init {
        viewModelScope.launch {
            // The persisted inbox is restored before collecting starts, so the first list handled
            // already includes saved items.
            repository.restoreInbox()
            repository.inboxFlow.collectLatest { items ->
                applyNotificationsByConnection(items)
            }
        }
        viewModelScope.launch {
            repository.sessionsFlow.collectLatest { connections ->
                val previousIds = _uiState.value.connections.map { it.connectionId }.toSet()
                val nextIds = connections.map { it.connectionId }.toSet()
                val removedConnectionIds = previousIds - nextIds

                // For each removed connection, its refresh job and reconnect loop are cancelled
                // first, then its socket, stored notifications and inbox are cleared.
                removedConnectionIds.forEach { connectionId ->
                    notificationRefreshJobs.remove(connectionId)?.cancel()
                    stopRealtimeReconnect(connectionId)

                    // Полностью закрываем realtime-соединение удалённого аккаунта.
                    repository.disconnectRealtime(connectionId)

                    notificationStore.removeScope(connectionId)
                    repository.resetInbox(connectionId)
                }
                // Receives the new list only after the removed accounts have been torn down.
                syncConnectionSessions(connections)
            }
        }
        viewModelScope.launch {
            repository.sessionFlow.collectLatest { session ->
                switchSession(session)
            }
        }
        viewModelScope.launch {
            repository.preferencesFlow.collectLatest { preferences ->
                preferenceMutex.withLock {
                    applyClientPreferences(preferences)
                    // Pending backoff loops are dropped. Both branches below start again from a
                    // clean state: a forced reconnect of all sessions, or a full disconnect.
                    realtimeReconnectJobs.values.forEach { it.cancel() }
                    realtimeReconnectJobs.clear()
                    // While the UI is visible, every preference change reopens all realtime
                    // connections.
                    if (isUiActive) {
                        reconnectRealtimeForAll()
                    } else {
                        repository.disconnectRealtime()
                        stopHeartbeat()
                        stopAllRealtimeReconnects()
                    }
                }
            }
        }
    }

    fun setUiActive(isActive: Boolean) {
        // A repeated call with the same value is ignored, so a duplicate lifecycle callback does
        // not reconnect twice.
        if (isUiActive == isActive) {
            return
        }

        isUiActive = isActive
        if (isActive) {
            reconnectRealtimeForAll()
        } else {
            // Cancels the pending connect pass and the notification refreshes before closing the
            // sockets, so none of them keeps running after the UI goes away.
            connectAllJob?.cancel()
            notificationRefreshJobs.values.forEach { it.cancel() }
            repository.disconnectRealtime()
            stopHeartbeat()
            stopAllRealtimeReconnects()
            // Every known connection is shown as Idle. The overall state becomes Idle only when
            // the active session has a non-blank token; otherwise it keeps its current value.
            _uiState.update { state ->
                state.copy(
                    connectionStatesByConnection = state.connections.associate { connection ->
                        connection.connectionId to RealtimeConnectionState.Idle
                    },
                    connectionState = if (state.session?.userToken?.isNotBlank() == true) {
                        RealtimeConnectionState.Idle
                    } else {
                        state.connectionState
                    },
                )
            }
        }
    }

    fun login(
        company: String,
        login: String,
        password: String,
    ) {
        // The request always goes to BriberenServerConfig.baseUrl. Only the company is trimmed
        // here; the login and password are passed exactly as typed.
        launchBusyAction {
            val session = repository.loginSession(
                baseUrlInput = BriberenServerConfig.baseUrl,
                company = company.trim(),
                login = login,
                password = password,
                deviceName = buildDeviceName(),
            )
            repository.saveSession(session)
            // A failed push token sync is swallowed, so it cannot fail an otherwise successful
            // login.
            runCatching { repository.syncPushTokens(session) }
            // The new session replaces any entry with the same connectionId and is added at the
            // end. Its state starts as Connecting only when the UI is active, because realtime
            // connects only then.
            _uiState.update { state ->
                state.copy(
                    isBusy = false,
                    session = session,
                    connections = state.connections.filterNot { it.connectionId == session.connectionId } + session,
                    connectionStatesByConnection = state.connectionStatesByConnection + (
                            session.connectionId to if (isUiActive) {
                                RealtimeConnectionState.Connecting
                            } else {
                                RealtimeConnectionState.Idle
                            }
                            ),
                    infoMessage = "Вход выполнен в ${session.projectName ?: "компанию"}.",
                )
            }
        }
    }

    fun selectConnection(connectionId: String) {
        // Selecting the connection that is already active does nothing.
        if (_uiState.value.session?.connectionId == connectionId) return
        launchBusyAction {
            // Only the repository is told here; the active session in uiState changes when
            // sessionFlow emits and switchSession runs.
            repository.setActiveSession(connectionId)
            val selected = _uiState.value.connections.firstOrNull { it.connectionId == connectionId }
            _uiState.update { state ->
                state.copy(
                    infoMessage = selected?.let { "Активна компания ${it.projectName ?: it.projectId}." },
                )
            }
        }
    }

    fun removeActiveConnection() {
        _uiState.value.session?.connectionId?.let(::removeConnection)
    }

    fun removeConnection(connectionId: String) {
        // Looked up before the launch, so the info message can still use the project name after
        // the repository has removed the connection.
        val session = _uiState.value.connections.firstOrNull { it.connectionId == connectionId } ?: return
        launchBusyAction {
            // State for the removed id is cleaned up by the sessionsFlow collector in init, not
            // here.
            repository.logoutAndRemoveSession(connectionId)
            _uiState.update { state ->
                state.copy(
                    infoMessage = "Подключение ${session.projectName ?: "компании"} удалено с этого телефона.",
                )
            }
        }
    }

    fun loadCompanyDetails(connectionId: String) {
        val session = _uiState.value.connections.firstOrNull { it.connectionId == connectionId } ?: return
        // Does not use launchBusyAction: loading is tracked per connection in
        // loadingCompanyConnectionIds, so several companies can load at the same time.
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    loadingCompanyConnectionIds = state.loadingCompanyConnectionIds + connectionId,
                    errorMessage = null,
                )
            }
            try {
                // The three requests run one after another. A failure in any of them skips the
                // update below, so the three maps are written together or not at all.
                val categories = repository.refreshNotificationCategories(session)
                val services = repository.refreshServices(session)
                val commands = loadClientCommands(session)
                _uiState.update { state ->
                    state.copy(
                        companyCategoriesByConnection = state.companyCategoriesByConnection + (connectionId to categories),
                        companyServicesByConnection = state.companyServicesByConnection + (connectionId to services),
                        commandsByConnection = state.commandsByConnection + (connectionId to commands),
                    )
                }
            } catch (error: Throwable) {
                handleRequestFailure(session, error, "Не удалось получить сервисы и категории компании.")
            } finally {
                // Runs in finally, so the id leaves the loading set on success, failure or
                // cancellation.
                _uiState.update { state ->
                    state.copy(loadingCompanyConnectionIds = state.loadingCompanyConnectionIds - connectionId)
                }
            }
        }
    }

    fun updateCompanyConnection(
        connectionId: String,
        baseUrl: String,
        company: String,
        login: String,
        password: String,
    ) {
        // Returns at once when connectionId is not a known connection.
        val previousConnection = _uiState.value.connections.firstOrNull { it.connectionId == connectionId } ?: return
        launchBusyAction {
            // Logs in again through the fixed API host; the baseUrl argument is not used here.
            val session = repository.loginSession(
                baseUrlInput = BriberenServerConfig.baseUrl,
                company = company.trim(),
                login = login.trim(),
                password = password,
                deviceName = buildDeviceName(),
            )
            repository.saveSession(session)
            runCatching {
                repository.syncPushTokens(session)
            }
            // When the new login yields a different connectionId, the old connection is logged out
            // and removed; when the id is the same, that connection is kept.
            if (previousConnection.connectionId != session.connectionId) {
                repository.logoutAndRemoveSession(previousConnection.connectionId)
            }
            // Catalog data and catalog errors stored under the old id are dropped, even when the
            // id did not change.
            _uiState.update { state ->
                state.copy(
                    companyCategoriesByConnection = state.companyCategoriesByConnection - previousConnection.connectionId,
                    companyServicesByConnection = state.companyServicesByConnection - previousConnection.connectionId,
                    commandsByConnection = state.commandsByConnection - previousConnection.connectionId,
                    commandCatalogErrorsByConnection = state.commandCatalogErrorsByConnection - previousConnection.connectionId,
                    infoMessage = "Данные подключения ${session.projectName ?: "компании"} обновлены.",
                )
            }
        }
    }

    fun refresh() {
        // The connection list is taken before the launch, so connections added while the refresh
        // runs are not included.
        val connections = _uiState.value.connections
        if (connections.isEmpty()) return
        // Passing the active session lets a 401 from it end that session in handleRequestFailure.
        launchBusyAction(_uiState.value.session) {
            refreshSessions(connections)
        }
    }

    fun executeCommand(connectionId: String, commandId: String) {
        val session = _uiState.value.connections.firstOrNull { it.connectionId == connectionId } ?: return
        // Example: connection c1 and command restart give the key c1::restart.
        val commandKey = "$connectionId::$commandId"
        // Only one command runs at a time. A non-null executingCommandName blocks every other
        // command, and the set blocks the same key even before the state flag is visible.
        if (_uiState.value.executingCommandName != null || !executingCommands.add(commandKey)) return
        // Falls back to a generic name when the cached catalog has no command with this id.
        val commandName = _uiState.value.commandsByConnection[connectionId]
            ?.firstOrNull { it.id == commandId }
            ?.name
            ?: "Команда"
        _uiState.update {
            it.copy(executingCommandName = commandName)
        }
        viewModelScope.launch {
            // runCommand clears both guards in its finally block.
            runCommand(session, commandId, commandName, commandKey, connectionId)
        }
    }

    fun dismissCommandResult() {
        _uiState.update {
            it.copy(commandExecutionResult = null)
        }
    }

    fun markNotificationRead(notificationId: String) {
        // Works only on the active session and does nothing when there is none.
        val session = _uiState.value.session ?: return
        launchBusyAction(session) {
            val notification = repository.markNotificationRead(session, notificationId)
            upsertNotification(notification, session.connectionId)
            _uiState.update {
                it.copy(infoMessage = "Notification marked as read.")
            }
        }
    }

    fun openNotificationDetails(connectionId: String, notificationId: String) {
        val session = _uiState.value.connections
            .firstOrNull { it.connectionId == connectionId }
            ?: return
        viewModelScope.launch {
            try {
                // The cached copy is preferred; the notification is fetched from the server only
                // when it is not cached.
                val originalNotification =
                    repository.cachedNotification(session, notificationId)
                        ?: repository.fetchNotification(session, notificationId)
                // The record must belong to this connection's project and user before anything is
                // stored or marked read.
                if (originalNotification.projectId != session.projectId ||
                    originalNotification.recipientId != session.userId
                ) {
                    throw IllegalStateException("Уведомление не принадлежит текущей компании или пользователю.")
                }
                upsertNotification(originalNotification, session.connectionId)
                // Only unread notifications are marked, so reopening a notification that is
                // already read sends no write.
                if (originalNotification.status != BriberenNotificationStatus.Read) {
                    val readNotification =
                        repository.markNotificationRead(session, notificationId)
                    if (readNotification.projectId != session.projectId ||
                        readNotification.recipientId != session.userId
                    ) {
                        throw IllegalStateException("Ответ сервера не соответствует текущей компании или пользователю.")
                    }
                    upsertNotification(readNotification, session.connectionId)
                }
                try {
                    // The return value is not used. Exceptions other than IOException still reach
                    // the outer catch and handleRequestFailure.
                    repository.fetchNotification(session, notificationId)
                } catch (error: IOException) {
                    // Network errors on this last fetch are ignored.
                }
            } catch (error: Throwable) {
                handleRequestFailure(session, error)
            }
        }
    }

    fun markAllNotificationsRead() {
        val snapshotConnections = _uiState.value.connections
        // Unread items come from notificationsByConnection. For the active connection only, an
        // empty entry falls back to the flat notifications list. Example: active c1 with no map
        // entry but 3 unread items in notifications gives c1 -> 3 items.
        val unreadByConnection = snapshotConnections.associate { connection ->
            connection.connectionId to _uiState.value.notificationsByConnection[connection.connectionId].orEmpty()
                .ifEmpty {
                    if (connection.connectionId == _uiState.value.session?.connectionId) {
                        _uiState.value.notifications
                    } else {
                        emptyList()
                    }
                }
                .filter { item -> item.status != BriberenNotificationStatus.Read }
        }
        // When no connection has unread items, it returns early with an info message and never
        // shows the busy state.
        val totalUnread = unreadByConnection.values.flatten()
        if (totalUnread.isEmpty()) {
            _uiState.update { state ->
                state.copy(infoMessage = "Непрочитанных уведомлений нет.")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(isBusy = true, errorMessage = null)
            }
            var successCount = 0
            var failureCount = 0
            try {
                // Items are marked one request at a time, connection by connection, in order.
                for ((connectionId, items) in unreadByConnection) {
                    // Sessions come from the snapshot taken before the launch, not from the
                    // current state.
                    val session = snapshotConnections.firstOrNull { connection ->
                        connection.connectionId == connectionId
                    } ?: continue
                    for (item in items) {
                        try {
                            val updated = repository.markNotificationRead(session, item.id)
                            successCount += 1
                            upsertNotification(updated, session.connectionId)
                        } catch (error: Throwable) {
                            // Cancellation is rethrown, so clearing the view model stops the loop
                            // instead of counting the rest as failures.
                            if (error is CancellationException) {
                                throw error
                            }
                            // A 401 ends the session through handleRequestFailure and stops this
                            // connection. Example: with 5 items and a 401 on the third (index 2),
                            // 5 - 2 = 3 failures are added.
                            if (error.isUnauthorized()) {
                                handleRequestFailure(session, error)
                                // The rest of this connection's items are skipped and counted as failed.
                                failureCount += items.size - items.indexOf(item)
                                break
                            }
                            failureCount += 1
                        }
                    }
                }
            } finally {
                // The summary is written in finally, so it also appears if the loop ends early. An
                // earlier error message is kept when no request failed.
                _uiState.update { state ->
                    state.copy(
                        isBusy = false,
                        infoMessage = buildString {
                            append("Прочтение сохранено: $successCount. ")
                            append("Синхронизация выполняется автоматически.")
                        },
                        errorMessage = if (failureCount > 0) "Не удалось отметить прочитанными: $failureCount." else state.errorMessage,
                    )
                }
            }
        }
    }

    /**
     * Also resets the base URL input and clears the realtime error after logout.
     */
    fun clearSavedSession() = launchBusyAction {
        // The cleanup for each connection is left to the sessionsFlow collector in init.
        repository.logoutAndClearSessions()
        _uiState.update { state ->
            state.copy(
                baseUrlInput = BriberenServerConfig.baseUrl,
                errorMessage = null,
                infoMessage = "Все подключения удалены с этого телефона.",
            )
        }
    }

    fun dismissInfoMessage() = _uiState.update { state -> state.copy(infoMessage = null) }

    fun dismissErrorMessage() = _uiState.update { state -> state.copy(errorMessage = null) }

    /**
     * Each of these setters changes one field through updatePreferences, which saves under the
     * mutex and clears errorMessage.
     */
    fun setAllowNotifications(enabled: Boolean) = updatePreferences { state -> state.copy(allowNotifications = enabled) }

    fun setQuietHoursEnabled(enabled: Boolean) = updatePreferences { state -> state.copy(quietHoursEnabled = enabled) }

    fun setSoundEnabled(enabled: Boolean) = updatePreferences { state -> state.copy(soundEnabled = enabled) }

    fun setPreviewEnabled(enabled: Boolean) = updatePreferences { state -> state.copy(previewEnabled = enabled) }

    fun setThemeMode(themeMode: AppThemeMode) = updatePreferences { state -> state.copy(themeMode = themeMode) }

    fun setQuietHoursWindow(start: String, end: String) {
        // Both bounds are checked with parseTimeOrNull before anything is saved. The first invalid
        // bound sets its own error message and stops the update.
        if (BriberenClientPreferences.parseTimeOrNull(start) == null) {
            _uiState.update {
                it.copy(errorMessage = "Время начала тихих часов должно быть в формате HH:MM.")
            }
            return
        }
        if (BriberenClientPreferences.parseTimeOrNull(end) == null) {
            _uiState.update {
                it.copy(errorMessage = "Время окончания тихих часов должно быть в формате HH:MM.")
            }
            return
        }
        updatePreferences {
            it.copy(
                quietHoursStart = start,
                quietHoursEnd = end
            )
        }
    }

    fun setCategoryEnabled(categoryId: String, enabled: Boolean) {
        // Category ids are prefixed with "<connectionId>::" to tell connections apart.
        val session = _uiState.value.connections.firstOrNull {
            categoryId.startsWith("${it.connectionId}::")
        } ?: return
        // Example: c1::alerts selects connection c1 and target id alerts. The first connection
        // whose prefix matches is used; an id that matches no connection is ignored.
        val targetCategoryId = categoryId.removePrefix("${session.connectionId}::")
        viewModelScope.launch {
            try {
                // Preferences are read inside the lock, so a concurrent updatePreferences cannot
                // be overwritten with stale values.
                preferenceMutex.withLock {
                    val updated = _uiState.value.preferences.withCategoryEnabled(
                        session.connectionId,
                        targetCategoryId,
                        enabled
                    )
                    // uiState changes only after the save returns; a failed save leaves the state
                    // as it was and reports the fallback message.
                    repository.savePreferences(updated)
                    _uiState.update { current ->
                        current.copy(preferences = updated)
                    }
                }
            } catch (error: Throwable) {
                handleRequestFailure(session, error, "Не удалось сохранить настройку категории уведомлений.")
            }
        }
    }

    /**
     * Refreshes everything for one session in sequence. Apart from the push token sync, whose
     * failure is swallowed, any failure stops the remaining steps and propagates to the caller.
     */
    internal suspend fun refreshFromSession(session: BriberenSession) {
        runCatching { repository.syncPushTokens(session) }
        val projects = repository.refreshProjects(session)
        repository.refreshNotifications(session)
        val categories = repository.refreshNotificationCategories(session)
        val services = repository.refreshServices(session)
        val commands = loadClientCommands(session)
        // When the server's project for this session has a different name, slug or role, the
        // session is rewritten and saved. When the project is unchanged or missing, the session
        // stays as it is.
        val activeProject = projects.firstOrNull { it.id == session.projectId }
        val updatedSession = activeProject?.let {
            if (
                it.name == session.projectName &&
                it.slug == session.projectSlug &&
                it.role == session.projectRole
            ) {
                session
            } else {
                session.copy(
                    projectName = it.name,
                    projectSlug = it.slug,
                    projectRole = it.role
                )
            }
        } ?: session
        if (updatedSession != session) {
            repository.saveSession(updatedSession, session.userToken)
        }
        // The results are applied only if the same connection with the same token is still listed,
        // so a logout or re-login during the refresh discards them.
        _uiState.update { current ->
            if (current.connections.any { it.connectionId == session.connectionId && it.userToken == session.userToken }) {
                current.copy(
                    projects = projects,
                    companyCategories = categories,
                    companyCategoriesByConnection = current.companyCategoriesByConnection +
                        (updatedSession.connectionId to categories),
                    companyServicesByConnection = current.companyServicesByConnection +
                        (updatedSession.connectionId to services),
                    commandsByConnection = current.commandsByConnection +
                        (updatedSession.connectionId to commands)
                )
            } else {
                current
            }
        }
    }

    internal fun connectRealtime(session: BriberenSession, forceReconnect: Boolean = false) {
        // Each connect gets a new RealtimeListener bound to this session and this view model;
        // forceReconnect chooses between the repository's reconnect and connect calls.
        val listener = RealtimeListener(session, this)
        if (forceReconnect) {
            repository.reconnectRealtime(session, listener)
        } else {
            repository.connectRealtime(session, listener)
        }
    }

    private fun reconnectRealtime(session: BriberenSession) {
        connectRealtime(session, true)
    }

    internal fun connectRealtimeForAllIfNeeded() {
        connectAll(false)
    }

    fun reconnectRealtimeForAll() {
        connectAll(true)
    }

    private fun connectAll(forceReconnect: Boolean) {
        // Nothing connects while the UI is inactive.
        if (!isUiActive) return
        connectAllJob?.cancel()
        connectAllJob = viewModelScope.launch {
            // Sessions are read from the repository, not from uiState, and sessions with a blank
            // token are skipped. Each remaining session refreshes in its own child coroutine, so a
            // slow one does not hold up the others, and cancelling connectAllJob stops them all.
            repository.getSavedSessions()
                .filter { it.userToken.isNotBlank() }
                .forEach { session ->
                    launch {
                        ConnectAllRefresh(this@BriberenViewModel, session, forceReconnect).run()
                    }
                }
        }
    }

    internal fun upsertNotification(notification: NotificationRecord, connectionId: String) {
        _uiState.update { state ->
            // Notifications for connections that are no longer known are dropped.
            if (state.connections.none { connection -> connection.connectionId == connectionId }) {
                return@update state
            }
            // A record with the same id is merged through BriberenClientPolicy.mergeNotification;
            // a new id is appended. The list is then sorted again, newest first.
            val connectionItems = state.notificationsByConnection[connectionId].orEmpty().toMutableList()
            val index = connectionItems.indexOfFirst { it.id == notification.id }
            if (index >= 0) {
                connectionItems[index] = BriberenClientPolicy.mergeNotification(connectionItems[index], notification)
            } else {
                connectionItems.add(notification)
            }
            val sortedItems = connectionItems.sortedByNewestFirst()
            // The flat notifications list mirrors this entry only when this is the active
            // connection.
            state.copy(
                notificationsByConnection = state.notificationsByConnection + (connectionId to sortedItems),
                notifications = if (state.session?.connectionId == connectionId) sortedItems else state.notifications,
            )
        }
    }

    internal fun markNotificationReadLocally(connectionId: String, notificationId: String, readAt: String?) {
        // The read is recorded in the repository asynchronously, while the state below is updated
        // at once.
        viewModelScope.launch {
            repository.recordRemoteRead(connectionId, notificationId, readAt)
        }
        _uiState.update { state ->
            val updatedConnectionItems = state.notificationsByConnection[connectionId].orEmpty()
                .map { record ->
                    if (record.id == notificationId) {
                        /**
                         * A null readAt keeps the record's earlier readAt; when the id is not
                         * found, the list is left unchanged.
                         */
                        record.copy(
                            status = BriberenNotificationStatus.Read,
                            readAt = readAt ?: record.readAt,
                        )
                    } else {
                        record
                    }
                }
            state.copy(
                notificationsByConnection = state.notificationsByConnection + (connectionId to updatedConnectionItems),
                notifications = if (state.session?.connectionId == connectionId) updatedConnectionItems else state.notifications,
            )
        }
    }

    internal suspend fun refreshConnectionData(session: BriberenSession) {
        // coroutineScope returns only after both refreshes finish. Each one hands its own failure
        // to handleRequestFailure, so neither cancels the other.
        coroutineScope {
            launch { refreshNotificationsSafely(session) }
            launch { refreshCompanyCatalogSafely(session) }
        }
    }

    /**
     * Any failed request throws before the state is touched, so partial catalogs are never stored.
     */
    internal suspend fun refreshCompanyCatalog(session: BriberenSession) {
        val services = repository.refreshServices(session)
        val categories = repository.refreshNotificationCategories(session)
        val commands = loadClientCommands(session)
        // A connection removed while its catalog loaded keeps no entries, as its inbox keeps none.
        if (repository.getSavedSessions().none { it.connectionId == session.connectionId }) return
        _uiState.update { state ->
            state.copy(
                companyServicesByConnection = state.companyServicesByConnection + (session.connectionId to services),
                companyCategoriesByConnection = state.companyCategoriesByConnection + (session.connectionId to categories),
                commandsByConnection = state.commandsByConnection + (session.connectionId to commands),
                companyCategories = if (state.session?.connectionId == session.connectionId) categories else state.companyCategories,
            )
        }
    }

    /**
     * Replaces only this connection's command list. A 401 or 403 stores an empty list through
     * loadClientCommands.
     */
    private suspend fun refreshCommandCatalog(session: BriberenSession) {
        val commands = loadClientCommands(session)
        _uiState.update { state ->
            state.copy(
                commandsByConnection = state.commandsByConnection + (session.connectionId to commands),
            )
        }
    }

    private companion object {
        /**
         * The heartbeat pings every 20 s. The reconnect delay starts at 1 s and doubles up to a
         * maximum of 60 s.
         */
        private const val REALTIME_HEARTBEAT_INTERVAL_MS = 20_000L
        private const val REALTIME_RECONNECT_INITIAL_DELAY_MS = 1_000L
        private const val REALTIME_RECONNECT_MAX_DELAY_MS = 60_000L
    }

    /**
     * On success, this connection's catalog error is cleared. A 401 or 403 is stored as a catalog
     * error for the connection and returns an empty list, without going through
     * handleRequestFailure, so the session is not removed. Any other failure is rethrown.
     */
    private suspend fun loadClientCommands(session: BriberenSession): List<ClientCommandRecord> =
        try {
            repository.refreshClientCommands(session).also {
                _uiState.update { state ->
                    state.copy(commandCatalogErrorsByConnection = state.commandCatalogErrorsByConnection - session.connectionId)
                }
            }
        } catch (e: BriberenHttpException) {
            if (e.statusCode == 401 || e.statusCode == 403) {
                val message = "Backend отклонил клиентскую сессию только для каталога команд (HTTP ${e.statusCode})."
                _uiState.update { state ->
                    state.copy(commandCatalogErrorsByConnection = state.commandCatalogErrorsByConnection + (session.connectionId to message))
                }
                emptyList()
            } else {
                throw e
            }
        }



    /**
     * Updates come from a listener bound to one session. They are dropped once that connection or
     * its token is no longer listed.
     */
    internal fun updateRealtimeState(
        session: BriberenSession,
        connectionState: RealtimeConnectionState,
        serverTime: String? = null,
        errorMessage: String? = null,
        clearError: Boolean = false,
    ) {
        Log.i("BriberenRealtime", "Transport state: $connectionState")
        _uiState.update { current ->
            val stillSaved = current.connections.any {
                it.connectionId == session.connectionId && it.userToken == session.userToken
            }
            if (!stillSaved) return@update current
            // The state for each connection is always recorded. The overall connectionState,
            // lastServerTime and errorMessage follow only the active session: clearError sets the
            // error to null, a non-null errorMessage replaces the current one, and null keeps it.
            val isCurrentSession = current.session?.connectionId == session.connectionId
            current.copy(
                connectionStatesByConnection = current.connectionStatesByConnection + (session.connectionId to connectionState),
                connectionState = if (isCurrentSession) connectionState else current.connectionState,
                lastServerTime = if (isCurrentSession && !serverTime.isNullOrBlank()) serverTime else current.lastServerTime,
                errorMessage = when {
                    !isCurrentSession -> current.errorMessage
                    clearError -> null
                    else -> errorMessage
                        ?: current.errorMessage
                },
            )
        }
    }

    /**
     * Ordering is delegated to NewestFirstComparator, which receives the list and this view model.
     */
    internal fun List<NotificationRecord>.sortedByNewestFirst(): List<NotificationRecord> =
        sortedWith(
            NewestFirstComparator(this, this@BriberenViewModel)
        )

    /**
     * Turns server timestamps into ISO-8601 form: the first space becomes T, a two-digit offset
     * gets :00 added, and a four-digit offset gets a colon. Example: yyyy-MM-dd HH:mm:ss+0300
     * becomes yyyy-MM-ddTHH:mm:ss+03:00. If OffsetDateTime cannot parse the result, Instant.parse
     * is tried and its exception propagates.
     */
    internal fun parseServerInstant(rawValue: String): Instant {
        val normalized = rawValue.trim().replaceFirst(" ", "T").replace(Regex("([+-]\\d{2})$"), "$1:00").replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
        return runCatching { OffsetDateTime.parse(normalized).toInstant() }.getOrElse { Instant.parse(normalized) }
    }

    internal fun startHeartbeat() {
        // Only one heartbeat loop runs at a time. The first ping is sent after one full interval,
        // not at once.
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = viewModelScope.launch {
            while (true) {
                // The loop runs until stopHeartbeat cancels it or viewModelScope is cleared.
                delay(REALTIME_HEARTBEAT_INTERVAL_MS)
                repository.sendRealtimePing()
            }
        }
    }

    internal fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    internal fun scheduleRealtimeReconnect(session: BriberenSession) {
        // No loop starts while the UI is inactive or while this connection already has one.
        if (!isUiActive || realtimeReconnectJobs.containsKey(session.connectionId)) return
        // Retries with exponential backoff while the UI is active and the session is still saved.
        val job = viewModelScope.launch {
            // The waits are 1, 2, 4, 8, 16 and 32 s, and from the seventh attempt on each wait is
            // 60 s. The loop keeps going after a reconnect until it is cancelled, the UI goes
            // inactive or the session is no longer saved with the same token.
            var delayMs = REALTIME_RECONNECT_INITIAL_DELAY_MS
            while (isUiActive) {
                val stillActive = repository.getSavedSessions().any {
                    it.connectionId == session.connectionId && it.userToken == session.userToken
                }
                if (!stillActive) break
                delay(delayMs)
                if (isUiActive) reconnectRealtime(session)
                delayMs = (delayMs * 2).coerceAtMost(REALTIME_RECONNECT_MAX_DELAY_MS)
            }
            // The loop removes its own entry when it leaves, so a later call can schedule a new
            // loop.
            realtimeReconnectJobs.remove(session.connectionId)
        }
        // putIfAbsent settles a race between two concurrent calls: the job that loses is cancelled
        // at once.
        if (realtimeReconnectJobs.putIfAbsent(session.connectionId, job) != null) job.cancel()
    }

    internal fun stopRealtimeReconnect(connectionId: String) {
        realtimeReconnectJobs.remove(connectionId)?.cancel()
    }

    internal fun stopAllRealtimeReconnects() {
        realtimeReconnectJobs.values.forEach(Job::cancel)
        realtimeReconnectJobs.clear()
    }

    internal fun refreshNotificationsAfterRealtimeReconnect(session: BriberenSession) {
        val currentJob = notificationRefreshJobs[session.connectionId]
        // Skips when a refresh for this connection is still running; a finished job is simply
        // replaced.
        if (currentJob?.isActive == true) return
        notificationRefreshJobs[session.connectionId] = viewModelScope.launch {
            // runCatching also catches cancellation, which handleRequestFailure then rethrows.
            runCatching { repository.refreshNotifications(session) }.onFailure { error ->
                handleRequestFailure(session, error)
            }
        }
    }

    /**
     * The session argument only affects failure handling: with null, a 401 does not remove any
     * session.
     */
    private fun launchBusyAction(session: BriberenSession? = null, block: suspend () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null) }
            try {
                block()
            } catch (throwable: Throwable) {
                handleRequestFailure(session = session, error = throwable)
            }
            _uiState.update { it.copy(isBusy = false) }
        }
    }

    /**
     * Cancellation is rethrown so the coroutine still stops. Errors from a session that is no
     * longer saved with the same token are dropped silently. A 401 removes that session and shows
     * a sign-in message instead of an error. Every other case shows the exception message, or the
     * fallback when it is null.
     */
    internal suspend fun handleRequestFailure(
        session: BriberenSession?,
        error: Throwable,
        fallbackMessage: String = "Не удалось выполнить запрос к Аэрограму."
    ) {
        if (error is CancellationException) {
            throw error
        }

        if (session != null) {
            // Ignore failures from sessions that were removed in the meantime.
            val activeSessionStillExists = repository.getSavedSessions().any {
                it.connectionId == session.connectionId && it.userToken == session.userToken
            }
            if (!activeSessionStillExists) {
                return
            }
            if (error.isUnauthorized()) {
                repository.removeSession(session.connectionId, session.userToken)
                _uiState.update {
                    it.copy(
                        infoMessage = "Сессия компании завершена. Войдите снова, чтобы продолжить.",
                        errorMessage = null
                    )
                }
                return
            }
        }

        _uiState.update { it.copy(errorMessage = error.message ?: fallbackMessage) }
    }

    /**
     * Only 401 counts here; a 403 does not end a session.
     */
    private fun Throwable.isUnauthorized(): Boolean =
        this is BriberenHttpException && statusCode == 401

    /**
     * Example: manufacturer M and model N give "M N". If only one is non-blank, that value alone
     * is used; if both are blank, the name is "Android Client".
     */
    private fun buildDeviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()
            .ifBlank { "Android Client" }
    }

    private fun updatePreferences(
        transform: (BriberenClientPreferences) -> BriberenClientPreferences
    ) {
        viewModelScope.launch {
            preferenceMutex.withLock {
                // The transform receives the latest preferences read inside the lock; uiState
                // changes only after the save succeeds.
                val updated = transform(_uiState.value.preferences)
                repository.savePreferences(updated)
                _uiState.update { it.copy(preferences = updated, errorMessage = null) }
            }
        }
    }

    fun updateBaseUrlInput(value: String) {
        // login always uses BriberenServerConfig.baseUrl, so this only changes the value shown in
        // the input.
        if (BriberenServerConfig.allowManualServerAddress) _uiState.update { it.copy(baseUrlInput = value) }
    }

    private suspend fun runCommand(
        session: BriberenSession,
        commandId: String,
        commandName: String,
        commandKey: String,
        connectionId: String,
    ) {
        // The result is stored with the display name chosen in executeCommand. The finally block
        // releases both the key in executingCommands and executingCommandName on success, failure
        // or cancellation, so the next command can start.
        try {
            val result = repository.executeClientCommand(session, commandId)
            _uiState.update { it.copy(commandExecutionResult = result.copy(commandName = commandName)) }
        } catch (error: Throwable) {
            handleRequestFailure(session, error, "Не удалось выполнить команду.")
        } finally {
            executingCommands.remove(commandKey)
            _uiState.update { it.copy(executingCommandName = null) }
        }
    }
}
