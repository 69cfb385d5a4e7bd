package com.briberen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenNotificationStatus
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.AppThemeMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BriberenViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: BriberenRepository = DefaultBriberenRepository(
        context = application,
        baseUrlManager = CurrentBriberenBaseUrlManager(),
    )

    private val _uiState = MutableStateFlow(
        BriberenUiState(repositoryState = BriberenRepositoryState()),
    )

    fun markAllNotificationsRead() {
        val snapshotConnections = _uiState.value.connections
        // Builds the unread list per connection from one snapshot. If a connection has no stored
        // list, it falls back to the flat notifications list, but only for the active session's
        // connection.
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
        val totalUnread = unreadByConnection.values.flatten()
        // When nothing is unread, no coroutine is launched and isBusy is never set.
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
                // Iterates the snapshot taken before launch, so notifications that arrive
                // meanwhile are not marked.
                for ((connectionId, items) in unreadByConnection) {
                    val session = snapshotConnections.firstOrNull { connection ->
                        connection.connectionId == connectionId
                    } ?: continue
                    for (item in items) {
                        try {
                            val updated = repository.markNotificationRead(session, item.id)
                            successCount += 1
                            upsertNotification(updated, session.connectionId)
                        } catch (error: Throwable) {
                            // Cancellation is rethrown so it stops the loop instead of being
                            // counted as a failure.
                            if (error is CancellationException) {
                                throw error
                            }
                            // An auth error ends this connection only; the other connections are
                            // still processed. With 5 items and a failure at index 2, failureCount
                            // grows by 3.
                            if (isUnauthorized(error)) {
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
     * Also resets the base URL draft and clears the event stream error after logout.
     */
    fun clearSavedSession() = launchBusyAction {
        repository.logoutAndClearSessions()
        _uiState.update { state ->
            state.copy(
                baseUrlDraft = "https://api.notify-relay.example",
                eventStreamError = null,
                infoMessage = "Все подключения удалены с этого телефона.",
            )
        }
    }

    fun dismissInfoMessage() = _uiState.update { state -> state.copy(infoMessage = null) }

    fun dismissErrorMessage() = _uiState.update { state -> state.copy(errorMessage = null) }

    fun setAllowNotifications(enabled: Boolean) = updatePreferences { state -> state.copy(allowNotifications = enabled) }

    fun setQuietHoursEnabled(enabled: Boolean) = updatePreferences { state -> state.copy(quietHoursEnabled = enabled) }

    fun setSoundEnabled(enabled: Boolean) = updatePreferences { state -> state.copy(soundEnabled = enabled) }

    fun setPreviewEnabled(enabled: Boolean) = updatePreferences { state -> state.copy(previewEnabled = enabled) }

    fun setThemeMode(themeMode: AppThemeMode) = updatePreferences { state -> state.copy(themeMode = themeMode) }
}
