/*
 * Gathers into one immutable value the state a UI renders: saved sessions, projects,
 * notifications, per-connection maps of categories, services, commands and command-catalog errors,
 * plus transient flags and messages. Every field is a val, so any update must build a new
 * instance, usually through the data class copy, and readers always hold a whole snapshot.
 */
package com.briberen.app

import com.briberen.app.data.BriberenClientPreferences
import com.briberen.app.data.BriberenSession
import com.briberen.app.data.ClientCommandRecord
import com.briberen.app.data.CommandExecutionResult
import com.briberen.app.data.NotificationCategoryRecord
import com.briberen.app.data.NotificationRecord
import com.briberen.app.data.ProjectMembership
import com.briberen.app.data.RealtimeConnectionState
import com.briberen.app.data.ServiceRecord

/**
 * The defaults describe the state before any data arrives: isHydrating is true and isBusy false,
 * there is no session, every list, map and set is empty, connectionState is Idle, and the base URL
 * input starts from BriberenServerConfig.baseUrl. The maps are keyed by String and sit alongside
 * single-valued fields such as notifications and connectionState.
 */
data class BriberenUiState(
    val commandExecutionResult: CommandExecutionResult? = null,
    val executingCommandName: String? = null,
    val isHydrating: Boolean = true,
    val isBusy: Boolean = false,
    val baseUrlInput: String = BriberenServerConfig.baseUrl,
    val session: BriberenSession? = null,
    val connections: List<BriberenSession> = emptyList(),
    val projects: List<ProjectMembership> = emptyList(),
    val notifications: List<NotificationRecord> = emptyList(),
    val notificationsByConnection: Map<String, List<NotificationRecord>> = emptyMap(),
    val connectionStatesByConnection: Map<String, RealtimeConnectionState> = emptyMap(),
    val companyCategories: List<NotificationCategoryRecord> = emptyList(),
    val companyCategoriesByConnection: Map<String, List<NotificationCategoryRecord>> = emptyMap(),
    val companyServicesByConnection: Map<String, List<ServiceRecord>> = emptyMap(),
    val commandsByConnection: Map<String, List<ClientCommandRecord>> = emptyMap(),
    val commandCatalogErrorsByConnection: Map<String, String> = emptyMap(),
    val loadingCompanyConnectionIds: Set<String> = emptySet(),
    val preferences: BriberenClientPreferences = BriberenClientPreferences(),
    val connectionState: RealtimeConnectionState = RealtimeConnectionState.Idle,
    val lastServerTime: String? = null,
    val serverMessage: String? = null,
    val infoMessage: String? = null,
    val errorMessage: String? = null,
)
