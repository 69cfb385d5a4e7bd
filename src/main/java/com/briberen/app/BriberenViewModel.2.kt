package com.briberen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briberen.app.data.BriberenRepository
import com.briberen.app.data.BriberenSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Handlers that remove a connection, load a company's details, and update a company
// connection. Each handler runs its work in a busy action or a coroutine and then writes
// the result to the UI state.
// Members used here but declared elsewhere in the class:
//   private suspend fun loadClientCommands(session: BriberenSession): List<ClientCommandRecord>
//   fun launchBusyAction(session: BriberenSession?, function: suspend () -> Unit)
//   suspend fun handleRequestFailure(session: BriberenSession, error: Throwable, fallbackMessage: String)
//   private fun buildDeviceName(): String
class BriberenViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: BriberenRepository = TODO()
    private val _uiState: MutableStateFlow<BriberenUiState> = TODO()

    fun removeConnection(connectionId: String) {
        // The session is looked up before removal so the toast can still name the project
        // afterwards.
        val session = _uiState.value.connections.firstOrNull { it.connectionId == connectionId } ?: return
        launchBusyAction {
            repository.logoutAndRemoveSession(connectionId)
            _uiState.update { state ->
                state.copy(
                    toast = "Подключение ${session.projectName ?: "компании"} удалено с этого телефона.",
                )
            }
        }
    }

    fun loadCompanyDetails(connectionId: String) {
        val session = _uiState.value.connections.firstOrNull { it.connectionId == connectionId } ?: return
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    loadingCompanyConnectionIds = state.loadingCompanyConnectionIds + connectionId,
                    error = null,
                )
            }
            try {
                // The three requests run in order, and a failure in any of them skips all three
                // writes, so the state never holds partial company data.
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
                // This runs on success and on failure, so the loading flag for this id never
                // sticks.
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
        val previousConnection = _uiState.value.connections.firstOrNull { it.connectionId == connectionId } ?: return
        launchBusyAction {
            // Logs in again through the fixed API host; the baseUrl argument is not used here.
            val session = repository.loginSession(
                baseUrl = "https://api.messenger-service.example",
                companyInput = company.trim(),
                loginInput = login.trim(),
                password = password,
                deviceName = buildDeviceName(),
            )
            // The new session is stored before the old one is removed, so a failed removal still
            // leaves a working connection.
            repository.saveSession(session)
            // A push token sync failure is swallowed so it cannot fail an update whose session is
            // already saved.
            runCatching {
                repository.syncPushTokens(session)
            }
            // Logging out the old id only when the new login returned a different one matters: if
            // the id is unchanged, saveSession has already replaced the entry, and removing it
            // would delete the fresh session.
            if (previousConnection.connectionId != session.connectionId) {
                repository.logoutAndRemoveSession(previousConnection.connectionId)
            }
            // Cached company data under the previous id is always dropped, even when the id is
            // unchanged, so it has to be loaded again.
            _uiState.update { state ->
                state.copy(
                    companyCategoriesByConnection = state.companyCategoriesByConnection - previousConnection.connectionId,
                    companyServicesByConnection = state.companyServicesByConnection - previousConnection.connectionId,
                    commandsByConnection = state.commandsByConnection - previousConnection.connectionId,
                    commandCatalogErrorsByConnection = state.commandCatalogErrorsByConnection - previousConnection.connectionId,
                    toast = "Данные подключения ${session.projectName ?: "компании"} обновлены.",
                )
            }
        }
    }
}
