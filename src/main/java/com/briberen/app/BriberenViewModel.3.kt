package com.briberen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.BriberenRepository
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BriberenViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: BriberenRepository
    private lateinit var _uiState: MutableStateFlow<BriberenUiState>
    private lateinit var executingCommands: ConcurrentHashMap.KeySetView<String, Boolean>

    fun refresh() {
        val connections = _uiState.value.connections
        if (connections.isEmpty()) return
        launchBusyAction(_uiState.value.session) {
            refreshConnections(connections)
        }
    }

    fun executeCommand(connectionId: String, commandId: String) {
        val session = _uiState.value.connections.firstOrNull { it.connectionId == connectionId } ?: return
        // The key includes the connection, so the same command id on two connections counts as two
        // commands.
        val commandKey = "$connectionId::$commandId"
        // Both guards must pass: any command already running blocks a new one, and a duplicate key
        // is refused by the set. Short-circuiting means the key is only added when nothing is
        // running.
        if (_uiState.value.executingCommandName != null || !executingCommands.add(commandKey)) return
        val commandName = _uiState.value.commandsByConnection[connectionId]
            ?.firstOrNull { it.id == commandId }
            ?.name
            ?: "Команда"
        // The name is set before launching, so a second call is blocked at once.
        _uiState.update {
            it.copy(executingCommandName = commandName)
        }
        viewModelScope.launch {
            runCommand(session, commandId, commandName, commandKey, connectionId)
        }
    }

    fun dismissCommandResult() {
        _uiState.update {
            it.copy(commandResult = null)
        }
    }

    fun markNotificationRead(notificationId: String) {
        val session = _uiState.value.session ?: return
        launchBusyAction(session) {
            val notification = repository.markNotificationRead(session, notificationId)
            upsertNotification(notification, session.connectionId)
            _uiState.update {
                it.copy(statusMessage = "Notification marked as read.")
            }
        }
    }

    fun openNotificationDetails(connectionId: String, notificationId: String) {
        val session = _uiState.value.connections
            .firstOrNull { it.connectionId == connectionId }
            ?: return
        viewModelScope.launch {
            try {
                val originalNotification =
                    repository.cachedNotification(session, notificationId)
                        ?: repository.fetchNotification(session, notificationId)
                // A notification from another project or user is rejected before it is stored. The
                // outer catch then reports it and nothing is upserted.
                if (originalNotification.projectId != session.projectId ||
                    originalNotification.recipientId != session.userId
                ) {
                    throw IllegalStateException("Уведомление не принадлежит текущей компании или пользователю.")
                }
                upsertNotification(originalNotification, session.connectionId)
                // An already read notification needs no mark-read request.
                if (originalNotification.status != BriberenNotificationStatus.Read) {
                    val readNotification =
                        repository.markNotificationRead(session, notificationId)
                    // The server's reply is checked the same way before it replaces the cached
                    // copy.
                    if (readNotification.projectId != session.projectId ||
                        readNotification.recipientId != session.userId
                    ) {
                        throw IllegalStateException("Ответ сервера не соответствует текущей компании или пользователю.")
                    }
                    upsertNotification(readNotification, session.connectionId)
                }
                // Only IOException is swallowed here; other errors still reach
                // handleRequestFailure.
                try {
                    repository.fetchNotification(session, notificationId)
                } catch (error: IOException) {
                    // Network errors on this last fetch are ignored.
                }
            } catch (error: Throwable) {
                handleRequestFailure(session, error)
            }
        }
    }
}
