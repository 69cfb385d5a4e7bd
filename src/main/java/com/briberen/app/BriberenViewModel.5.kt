package com.briberen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenClientPreferences
import com.briberen.app.data.BriberenRealtimeClient
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.BriberenSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class BriberenViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = BriberenRepository(application)
    internal val _uiState = MutableStateFlow(BriberenUiState())
    private val preferenceMutex = Mutex()


    fun setQuietHoursWindow(start: String, end: String) {
        // Start is checked before end, so only one error is shown at a time.
        if (BriberenClientPreferences.parseTimeOrNull(start) == null) {
            _uiState.update {
                it.copy(error = "Время начала тихих часов должно быть в формате HH:MM.")
            }
            return
        }
        if (BriberenClientPreferences.parseTimeOrNull(end) == null) {
            _uiState.update {
                it.copy(error = "Время окончания тихих часов должно быть в формате HH:MM.")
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
        // For example, "c1::orders" on connection "c1" becomes "orders".
        val targetCategoryId = categoryId.removePrefix("${session.connectionId}::")
        viewModelScope.launch {
            try {
                // The lock serialises read-modify-write of preferences, so two quick toggles can't
                // both start from the same old value and lose one change.
                preferenceMutex.withLock {
                    val updated = _uiState.value.preferences.withCategoryEnabled(
                        session.connectionId,
                        targetCategoryId,
                        enabled
                    )
                    // Saved before the state update: if saving throws, the UI keeps the previous
                    // value and the error goes to handleRequestFailure.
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

    internal suspend fun refreshFromSession(session: BriberenSession) {
        // Push-token sync failures are swallowed; failures in the later refresh calls propagate to
        // the caller.
        runCatching { repository.syncPushTokens(session) }
        val projects = repository.refreshProjects(session)
        repository.refreshNotifications(session)
        val categories = repository.refreshNotificationCategories(session)
        val services = repository.refreshServices(session)
        val transferCommands = loadClientCommands(session)
        // If the session's project is no longer in the list, the session is kept unchanged.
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
        // Persisted only when project name, slug or role changed, under the token of the session
        // passed in.
        if (updatedSession != session) {
            repository.saveSession(updatedSession, session.userToken)
        }
        _uiState.update { current ->
            if (current.connections.any { it.connectionId == session.connectionId && it.userToken == session.userToken }) {
                current.copy(
                    projects = projects,
                    staffCategories = categories,
                    companyCategoriesByConnection = current.companyCategoriesByConnection +
                        (updatedSession.connectionId to categories),
                    companyServicesByConnection = current.companyServicesByConnection +
                        (updatedSession.connectionId to services),
                    commandsByConnection = current.commandsByConnection +
                        (updatedSession.connectionId to transferCommands)
                )
            } else {
                current
            }
        }
    }

    internal fun connectRealtime(session: BriberenSession, forceReconnect: Boolean = false) {
        val listener = object : BriberenRealtimeClient.Listener {
            override fun onOpen() {
                val current = _uiState.value
                // Only the active connection refreshes on open; background connections stay as
                // they are.
                if (current.activeConnectionId == session.connectionId) {
                    refresh()
                }
            }

            override fun onEvent(event: String) {
                if (event.startsWith("Live-соединение проекта не подтвердилось") ||
                    event.startsWith("WebSocket ответил")
                ) {
                    applyRealtimeNotice(session, event)
                    return
                }
                // && binds tighter than ||, so any event containing "недоступн" becomes a notice
                // even without the "Live-соединение" prefix.
                if (event.startsWith("Live-соединение") && event.contains("оборван") || event.contains("недоступн")) {
                    applyRealtimeNotice(session, event)
                    return
                }
                if (event.startsWith("Live-соединение")) {
                    applyRealtimeNotice(session, event)
                    return
                }
                val payload = runCatching { JSONObject(event) }.getOrNull()
                // Non-JSON events and types other than "client.push" are ignored.
                if (payload == null || payload.optString("type") != "client.push") return
                applyLocalPush(session, payload)
                refresh()
            }

            override fun onCommand(command: JSONObject) {
                // A single command is wrapped in an array to reuse the batch display path.
                showTransferCommandsImmediately(session, JSONArray().put(command))
                refresh()
            }

            override fun onClosed(reason: String) {
                applyRealtimeNotice(session, reason.ifBlank { "Live-соединение закрыто сервером." })
            }

            override fun onFailure(message: String) {
                applyRealtimeNotice(session, message)
            }
        }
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

    private fun reconnectRealtimeForAll() {
        connectAll(true)
    }

}
