package com.briberen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.RealtimeConnectionState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BriberenViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BriberenRepository(application.applicationContext)
    private val notifier = BriberenNotifier(application.applicationContext)
    private val notificationStore = BriberenNotificationStore(application.applicationContext)
    private val _uiState: MutableStateFlow<BriberenUiState> = MutableStateFlow(BriberenUiState())
    val uiState: StateFlow<BriberenUiState> = _uiState.asStateFlow()
    private var currentSession: BriberenSession? = null
    private val realtimeReconnectJobs = ConcurrentHashMap<String, Job>()
    private val notificationRefreshJobs = ConcurrentHashMap<String, Job>()
    private var connectAllJob: Job? = null
    private var isUiActive = false
    private var heartbeatJob: Job? = null
    private val executingCommands = ConcurrentHashMap.newKeySet<String>()
    private val preferenceMutex = Mutex()

    init {
        viewModelScope.launch {
            repository.restoreInbox()
            repository.inboxFlow.collectLatest { items ->
                _uiState.update { state ->
                    state.copy(items = items)
                }
            }
        }
        viewModelScope.launch {
            repository.sessionsFlow.collectLatest { connections ->
                val previousIds = _uiState.value.connections.map { it.connectionId }.toSet()
                val nextIds = connections.map { it.connectionId }.toSet()
                // Only accounts present in the previous state but absent from the new list are
                // torn down. Accounts that are added or kept are left untouched here.
                val removedConnectionIds = previousIds - nextIds

                removedConnectionIds.forEach { connectionId ->
                    notificationRefreshJobs.remove(connectionId)?.cancel()
                    stopRealtimeReconnect(connectionId)

                    // Полностью закрываем realtime-соединение удалённого аккаунта.
                    repository.disconnectRealtime(connectionId)

                    notificationStore.remove(connectionId)
                    repository.resetInbox(connectionId)
                    unregisterPush(connectionId)
                }

                // The active account is kept across list changes when it still exists; otherwise
                // the first remaining account becomes current, or null when the list is empty.
                currentSession = connections.firstOrNull {
                    it.connectionId == _uiState.value.session?.connectionId
                } ?: connections.firstOrNull()
                // With no accounts left, nothing should keep retrying or sending heartbeats.
                if (currentSession == null) {
                    stopAllRealtimeReconnects()
                    stopHeartbeat()
                }
                // This uses the fresh connection list, because uiState still holds the old one at
                // this point.
                publishNotifications(connections, repository.inboxFlow.value)
                _uiState.update { state ->
                    state.copy(
                        connections = connections,
                        session = connections.firstOrNull { it.connectionId == state.session?.connectionId }
                            ?: connections.firstOrNull(),
                        connectionStatesByConnection = buildMap {
                            // Known accounts keep their last realtime state and new ones start as
                            // Idle. Removed accounts drop out of the map.
                            connections.forEach { session ->
                                put(
                                    session.connectionId,
                                    state.connectionStatesByConnection[session.connectionId]
                                        ?: RealtimeConnectionState.Idle,
                                )
                            }
                        },
                    )
                }
            }
        }
        viewModelScope.launch {
            repository.sessionFlow.collectLatest { session ->
                currentSession = session
                publishNotifications(_uiState.value.connections, repository.inboxFlow.value)
                _uiState.update { state ->
                    state.copy(
                        session = session,
                        connectionState = session?.connectionId?.let { state.connectionStatesByConnection[it] }
                            ?: RealtimeConnectionState.Idle,
                    )
                }
                // A null session means there is nothing to connect or stop for it.
                if (session == null) {
                    return@collectLatest
                }
                // In the background only the newly active account's realtime link is stopped.
                // Other accounts were already stopped when the UI went inactive.
                if (isUiActive) {
                    reconnectRealtimeForAll()
                } else {
                    repository.disconnectRealtime(session.connectionId)
                    stopHeartbeat(session.connectionId)
                    stopRealtimeReconnect(session.connectionId)
                }
            }
        }
        viewModelScope.launch {
            repository.preferencesFlow.collectLatest { preferences ->
                preferenceMutex.withLock {
                    _uiState.update { state ->
                        state.copy(preferences = preferences)
                    }
                    // Reconnect jobs are cancelled before reconnecting, so a job started under old
                    // preferences does not keep running. The mutex serialises overlapping
                    // preference emissions.
                    realtimeReconnectJobs.values.forEach { it.cancel() }
                    realtimeReconnectJobs.clear()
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
        // This repeats no work when the same state is reported twice, for example on consecutive
        // lifecycle callbacks.
        if (isUiActive == isActive) {
            return
        }

        isUiActive = isActive
        if (isActive) {
            reconnectRealtimeForAll()
        } else {
            connectAllJob?.cancel()
            notificationRefreshJobs.values.forEach { it.cancel() }
            repository.disconnectRealtime()
            stopHeartbeat()
            stopAllRealtimeReconnects()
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
        launchBusyAction {
            // Only the company is trimmed. The login and password are passed exactly as typed.
            val session = repository.loginSession(
                baseUrl = "https://api.messenger.example",
                company = company.trim(),
                login = login,
                password = password,
                deviceName = buildDeviceName(),
            )
            repository.saveSession(session)
            // A failed push-token sync must not fail the login. The session is already saved at
            // this point.
            runCatching { repository.syncPushTokens(session) }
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
                    status = "Вход выполнен в ${session.projectName ?: "компанию"}.",
                )
            }
        }
    }

    fun selectConnection(connectionId: String) {
        // Selecting the account that is already active does nothing and shows no busy state.
        if (_uiState.value.session?.connectionId == connectionId) return
        launchBusyAction {
            repository.setActiveSession(connectionId)
            val selected = _uiState.value.connections.firstOrNull { it.connectionId == connectionId }
            _uiState.update { state ->
                state.copy(
                    status = selected?.let { "Активна компания ${it.projectName ?: it.projectId}." },
                )
            }
        }
    }

    fun removeActiveConnection() {
        // This does nothing when there is no active session.
        _uiState.value.session?.connectionId?.let(::removeConnection)
    }

}
