package com.briberen.app

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenClientPreferences
import com.briberen.app.data.BriberenHttpException
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.BriberenSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BriberenViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = BriberenRepository(application)
    private val _uiState = MutableStateFlow(
        BriberenUiState(internalAmountText = repository.suggestInternalAmount())
    )
    private val preferenceMutex = Mutex()

    private fun launchBusyAction(session: BriberenSession, block: suspend () -> Unit) {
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

    private suspend fun handleRequestFailure(
        session: BriberenSession?,
        error: Throwable,
        fallbackMessage: String = "Не удалось выполнить запрос к Аэрограму."
    ) {
        // Rethrow cancellation so the coroutine still stops. The catch-all in launchBusyAction
        // would otherwise turn it into an error message.
        if (error is CancellationException) {
            throw error
        }

        if (session != null) {
            // Ignore failures from sessions that were removed in the meantime.
            val activeSessionStillExists = repository.getSavedSessions().any {
                // A session matches only if both connectionId and userToken match, so a fresh
                // login on the same connection is not hit by an old failure.
                it.connectionId == session.connectionId && it.userToken == session.userToken
            }
            if (!activeSessionStillExists) {
                return
            }
            // A 401 drops the stored session and shows an info message instead of an error.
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

    private fun Throwable.isUnauthorized(): Boolean =
        this is BriberenHttpException && statusCode == 401

    private fun buildDeviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Blank parts are dropped, e.g. "" and "Pixel 7" give "Pixel 7". If both are blank,
        // "Android Client" is used.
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
            // The mutex serialises read, transform, save and publish, so each queued transform
            // sees the previous update instead of overwriting it.
            preferenceMutex.withLock {
                val updated = transform(_uiState.value.preferences)
                repository.savePreferences(updated)
                _uiState.update { it.copy(preferences = updated, errorMessage = null) }
            }
        }
    }

    fun updateBaseUrlInput(value: String) {
    }
}
