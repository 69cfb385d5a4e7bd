package com.briberen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenClientPolicy
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.NotificationRecord
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BriberenViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BriberenRepository(application)
    private val _uiState = MutableStateFlow(BriberenUiState())
    private var connectAllJob: Job? = null

    private var isUiActive: Boolean = true

    private fun connectAll(forceReconnect: Boolean) {
        if (!isUiActive) return
        // Cancelling the previous job also cancels every per-session child it launched, so
        // repeated calls never leave two connect attempts running for one session.
        connectAllJob?.cancel()
        connectAllJob = viewModelScope.launch {
            repository.getSavedSessions()
                .filter { it.userToken.isNotBlank() }
                .forEach { session ->
                    launch {
                        connectSession(session, forceReconnect)
                    }
                }
        }
    }

    private fun upsertNotification(notification: NotificationRecord, connectionId: String) {
        _uiState.update { state ->
            // Notifications for connections that are no longer known are dropped.
            if (state.connections.none { connection -> connection.connectionId == connectionId }) {
                // Returning the same state makes this update a no-op.
                return@update state
            }
            val connectionItems = state.notificationsByConnection[connectionId].orEmpty().toMutableList()
            val index = connectionItems.indexOfFirst { it.id == notification.id }
            if (index >= 0) {
                // An existing record with the same id is merged rather than replaced.
                connectionItems[index] = BriberenClientPolicy.mergeNotification(connectionItems[index], notification)
            } else {
                connectionItems.add(notification)
            }
            val sortedItems = connectionItems.sortedByNewestFirst()
            state.copy(
                notificationsByConnection = state.notificationsByConnection + (connectionId to sortedItems),
                notifications = if (state.session?.connectionId == connectionId) sortedItems else state.notifications,
            )
        }
    }

    private fun markNotificationReadLocally(connectionId: String, notificationId: String, readAt: String?) {
        // The repository write runs in the background. The local state below is updated at once,
        // without waiting for it.
        viewModelScope.launch {
            repository.recordRemoteRead(connectionId, notificationId, readAt)
        }
        _uiState.update { state ->
            val updatedConnectionItems = state.notificationsByConnection[connectionId].orEmpty()
                .map { record ->
                    if (record.id == notificationId) {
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

    private suspend fun refreshConnectionData(session: BriberenSession) {
        // coroutineScope returns only after both refreshes finish. If one throws, the other is
        // cancelled and the exception is rethrown to the caller.
        coroutineScope {
            launch { refreshSessionServices(session) }
            launch { refreshSessionCommands(session) }
        }
    }

    /**
     * The three loads run one after another, and the state is written once at the end. The UI
     * never sees a half-updated catalog, and a throw from any load leaves the state untouched.
     */
    private suspend fun refreshCompanyCatalog(session: BriberenSession) {
        val services = repository.refreshServices(session)
        val categories = repository.refreshNotificationCategories(session)
        val commands = loadClientCommands(session)
        _uiState.update { state ->
            state.copy(
                companyServicesByConnection = state.companyServicesByConnection + (session.connectionId to services),
                companyCategoriesByConnection = state.companyCategoriesByConnection + (session.connectionId to categories),
                commandsByConnection = state.commandsByConnection + (session.connectionId to commands),
                companyCategories = if (state.session?.connectionId == session.connectionId) categories else state.companyCategories,
            )
        }
    }

    private suspend fun refreshCommandCatalog(session: BriberenSession) {
        val commands = loadClientCommands(session)
        _uiState.update { state ->
            state.copy(
                commandsByConnection = state.commandsByConnection + (session.connectionId to commands),
            )
        }
    }
}
