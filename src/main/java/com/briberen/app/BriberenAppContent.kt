/*
 * Picks the one screen that fills the app window from the view model's UI state and a set of
 * navigation holders passed in by the caller. The choice runs in priority order: loading while
 * hydrating, then login when not authenticated, then an opened notification, a settings sub-page,
 * a modal page, and finally the selected main section. Screens navigate by writing to the shared
 * MutableState holders, which recomposes this tree and yields a new choice. Data changes go
 * through BriberenViewModel methods instead. Back actions set a holder to null so the next level
 * down shows again.
 */
package com.briberen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.layout.PaddingValues
import com.briberen.app.ui.theme.AppBackground

/**
 * The caller creates every navigation holder, and this class only reads and writes them. Two
 * screens stay linked only through these shared references; for example, the dashboard's
 * connection choice is copied into notificationConnectionId. uiState is a State, so reading it
 * inside invoke subscribes the composition to its updates.
 */
internal class BriberenAppContent(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val darkTheme: Boolean,
    private val isAuthenticated: Boolean,
    private val appViewModel: BriberenViewModel,
    private val openedNotificationId: MutableState<String?>,
    private val openedNotificationConnectionId: MutableState<String?>,
    private val editingCompanyConnectionId: MutableState<String?>,
    private val openedCompanyConnectionId: MutableState<String?>,
    private val settingsPage: MutableState<SettingsPage?>,
    private val modalPage: MutableState<ModalPage?>,
    private val dashboardConnectionId: MutableState<String?>,
    private val notificationConnectionId: MutableState<String?>,
    private val activeNotificationFilter: MutableState<NotificationViewFilter>,
    private val activeServiceId: MutableState<String?>,
    private val activeCategoryId: MutableState<String?>,
    private val selectedSection: MutableState<AppSection>,
    private val commandConnectionId: MutableState<String?>,
    private val commandServiceId: MutableState<String?>,
    private val commandCategoryId: MutableState<String?>,
    private val uiState: State<BriberenUiState>,
) {
    /**
     * Because invoke is an operator, an instance can be called like a composable function with the
     * scaffold's inner padding. Modifier order matters here. The background and tap detector come
     * before padding, so both cover the inset area as well as the content.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Delegated read: each use of uiState below reads the current value, so any state update
        // recomposes this whole selection.
        val uiState by this.uiState
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppBackground)
                .imePadding()
                // Tapping outside an input drops focus and hides the keyboard.
                .pointerInput(focusManager, keyboardController) {
                    // force = true clears focus even when the focused element would otherwise keep
                    // it. Hiding the keyboard is skipped when no controller was supplied.
                    detectTapGestures(
                        onTap = {
                            focusManager.clearFocus(force = true)
                            keyboardController?.hide()
                        },
                    )
                }
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order is the priority order, and the first match wins. A screen lower down is
            // shown only when every condition above it fails.
            when {
                // While hydrating, neither the login nor the main screens appear, whatever
                // isAuthenticated holds.
                uiState.isHydrating -> LoadingScreen(isDarkTheme = darkTheme)

                // isAuthenticated is a constructor value, not read from uiState. This branch
                // therefore reflects whatever the caller passed when building the instance.
                !isAuthenticated -> ClientLoginScreen(
                    state = uiState,
                    isDarkTheme = darkTheme,
                    onAddCompany = appViewModel::login,
                    onBaseUrlChange = appViewModel::updateBaseUrlInput,
                )

                else -> {
                    // Falls back to the active session's notifications when the per-connection list lacks the item.
                    val openedNotification = uiState.notificationsByConnection[openedNotificationConnectionId.value]
                        ?.firstOrNull { it.id == openedNotificationId.value }
                        ?: if (openedNotificationConnectionId.value == uiState.session?.connectionId) {
                            // Example: the per-connection map has no entry for "c1" and the
                            // session's connectionId is "c1". The search then runs over
                            // uiState.notifications for the opened id instead.
                            uiState.notifications.firstOrNull { it.id == openedNotificationId.value }
                        } else {
                            // Yielding null here does not clear openedNotificationId. The normal
                            // screens show until the item appears in either list, and then the
                            // detail screen takes over.
                            null
                        }
                    // An opened notification overrides any settings page, modal page or section.
                    // Those holders keep their values, so they return unchanged after back.
                    if (openedNotification != null) {
                        // The connection may be absent from uiState.connections, in which case
                        // briberenBaseUrl and userToken are passed as empty strings.
                        val connection = uiState.connections.firstOrNull { it.connectionId == openedNotificationConnectionId.value }
                        // showCompany is true only when connections span more than one distinct
                        // baseUrl|projectId pair. Two connections to the same base URL and project
                        // count once, giving false.
                        NotificationDetailScreen(
                            notification = openedNotification,
                            briberenBaseUrl = connection?.baseUrl.orEmpty(),
                            userToken = connection?.userToken.orEmpty(),
                            serviceName = openedNotification.resolveNotificationServiceName(
                                categories = categoriesForConnection(uiState, openedNotificationConnectionId.value),
                                services = servicesForConnection(uiState, openedNotificationConnectionId.value),
                            ),
                            projectName = openedNotification.projectName ?: uiState.connections.firstOrNull {
                                // The project name comes from the notification first, then the
                                // matching connection, and last a fixed literal when both are
                                // null.
                                it.connectionId == openedNotificationConnectionId.value
                            }?.projectName ?: "Аэрограм",
                            showCompany = uiState.connections.distinctBy { "${it.baseUrl}|${it.projectId}" }.size > 1,
                            onBack = {
                                openedNotificationId.value = null
                                openedNotificationConnectionId.value = null
                            },
                        )
                    } else when (settingsPage.value) {
                        // The Companies page has three levels chosen by priority: edit over detail
                        // over list.
                        SettingsPage.Companies -> {
                            // A stale id, such as one for a connection that was since removed,
                            // finds nothing, so this level falls through instead of failing.
                            val openedCompany = uiState.connections.firstOrNull {
                                it.connectionId == openedCompanyConnectionId.value
                            }
                            // Looked up from the same connections list as the opened company. Both
                            // holders may be set at once.
                            val editingCompany = uiState.connections.firstOrNull {
                                it.connectionId == editingCompanyConnectionId.value
                            }

                            // Edit wins even when openedCompany is also set. Its back action
                            // clears only editingCompanyConnectionId, so the detail screen for the
                            // same company reappears.
                            if (editingCompany != null) {
                                CompanyConnectionEditScreen(
                                    state = uiState,
                                    company = editingCompany,
                                    onBack = { editingCompanyConnectionId.value = null },
                                    onSave = appViewModel::updateCompanyConnection,
                                )
                            } else if (openedCompany != null) {
                                // isLoading is true while the connection id is in
                                // loadingCompanyConnectionIds. In onDelete, the id is captured and
                                // the opened holder cleared before removal, so the list screen
                                // shows rather than a lookup on a removed connection.
                                CompanyDetailScreen(
                                    state = uiState,
                                    company = openedCompany,
                                    categories = uiState.companyCategoriesByConnection[openedCompany.connectionId].orEmpty(),
                                    services = uiState.companyServicesByConnection[openedCompany.connectionId].orEmpty(),
                                    isLoading = openedCompany.connectionId in uiState.loadingCompanyConnectionIds,
                                    onBack = { openedCompanyConnectionId.value = null },
                                    onSync = { appViewModel.loadCompanyDetails(openedCompany.connectionId) },
                                    onMakeActive = { appViewModel.selectConnection(openedCompany.connectionId) },
                                    onEditCompany = { editingCompanyConnectionId.value = openedCompany.connectionId },
                                    onDelete = {
                                        val connectionId = openedCompany.connectionId
                                        openedCompanyConnectionId.value = null
                                        appViewModel.removeConnection(connectionId)
                                    },
                                )
                            } else {
                                // Selecting a company sets the opened holder and starts loading
                                // its details in the same callback. The detail screen can
                                // therefore show before its categories and services arrive, with
                                // isLoading true.
                                CompaniesScreen(
                                    state = uiState,
                                    onBack = { settingsPage.value = null },
                                    onAddCompany = appViewModel::login,
                                    onDeleteCompany = appViewModel::removeConnection,
                                    onRetryConnections = appViewModel::reconnectRealtimeForAll,
                                    onSelectCompany = { selectedCompanyId ->
                                        openedCompanyConnectionId.value = selectedCompanyId
                                        appViewModel.loadCompanyDetails(selectedCompanyId)
                                    },
                                )
                            }
                        }

                        // As with every settings sub-page, back clears settingsPage, returning to
                        // the modal page or the section screens.
                        SettingsPage.Appearance -> AppearanceScreen(
                            state = uiState,
                            onBack = { settingsPage.value = null },
                            onThemeChange = appViewModel::setThemeMode,
                        )

                        // The reset action is passed straight to clearSavedSession; this class
                        // does not touch any holder when it runs.
                        SettingsPage.About -> AboutAppScreen(
                            state = uiState,
                            onBack = { settingsPage.value = null },
                            onResetAll = appViewModel::clearSavedSession,
                        )

                        // Same callbacks as the modal settings below, but back clears settingsPage
                        // rather than modalPage.
                        SettingsPage.Notifications -> PushSettingsScreen(
                            state = uiState,
                            onBack = { settingsPage.value = null },
                            onGlobalPushChange = appViewModel::setAllowNotifications,
                            onQuietHoursChange = appViewModel::setQuietHoursEnabled,
                            onQuietHoursWindowChange = appViewModel::setQuietHoursWindow,
                            onSoundChange = appViewModel::setSoundEnabled,
                            onPreviewChange = appViewModel::setPreviewEnabled,
                            onCategoryPushChange = appViewModel::setCategoryEnabled,
                        )

                        // The modal page is considered only when no settings page is open. Any
                        // ModalPage value other than Settings draws nothing inside the box.
                        null -> if (modalPage.value != null) {
                            when (modalPage.value) {
                                // Back clears modalPage, so the selected section shows again with
                                // its filters unchanged.
                                ModalPage.Settings -> PushSettingsScreen(
                                    state = uiState,
                                    onBack = { modalPage.value = null },
                                    onGlobalPushChange = appViewModel::setAllowNotifications,
                                    onQuietHoursChange = appViewModel::setQuietHoursEnabled,
                                    onQuietHoursWindowChange = appViewModel::setQuietHoursWindow,
                                    onSoundChange = appViewModel::setSoundEnabled,
                                    onPreviewChange = appViewModel::setPreviewEnabled,
                                    onCategoryPushChange = appViewModel::setCategoryEnabled,
                                )
                                else -> Unit
                            }
                        } else {
                            // Section screens are the base level, reached only when nothing else
                            // is open.
                            when (selectedSection.value) {
                            // onOpenNotifications copies the dashboard's connection into
                            // notificationConnectionId. It resets the filter to All and clears the
                            // service and category before switching sections, so the list opens
                            // unfiltered for that same connection.
                            AppSection.Center -> CloudStatusScreen(
                                state = uiState,
                                selectedConnectionId = dashboardConnectionId.value,
                                onConnectionChange = { connectionId -> dashboardConnectionId.value = connectionId },
                                onOpenNotifications = {
                                    notificationConnectionId.value = dashboardConnectionId.value
                                    activeNotificationFilter.value = NotificationViewFilter.All
                                    activeServiceId.value = null
                                    activeCategoryId.value = null
                                    selectedSection.value = AppSection.Notifications
                                },
                                onOpenCompanies = { settingsPage.value = SettingsPage.Companies },
                                onRetryConnections = appViewModel::reconnectRealtimeForAll,
                            )

                            // Filters cascade: changing connection clears service and category,
                            // and changing service clears category. A chosen category thus always
                            // sits under the current service. Opening a notification sets both id
                            // holders, which puts the detail branch above in charge on the next
                            // recomposition, and also notifies the view model.
                            AppSection.Notifications -> NotificationCenterScreen(
                                state = uiState,
                                selectedConnectionId = notificationConnectionId.value,
                                onConnectionChange = {
                                    notificationConnectionId.value = it
                                    activeServiceId.value = null
                                    activeCategoryId.value = null
                                },
                                activeFilter = activeNotificationFilter.value,
                                selectedServiceId = activeServiceId.value,
                                onServiceChange = {
                                    activeServiceId.value = it
                                    activeCategoryId.value = null
                                },
                                selectedCategoryId = activeCategoryId.value,
                                onNotificationsTypeChange = { activeNotificationFilter.value = it },
                                onCategoryChange = { activeCategoryId.value = it },
                                onOpenNotification = { connectionId, notification ->
                                    openedNotificationId.value = notification.id
                                    openedNotificationConnectionId.value = connectionId
                                    appViewModel.openNotificationDetails(connectionId, notification.id)
                                },
                                onMarkRead = appViewModel::markAllNotificationsRead,
                                onPushToggle = appViewModel::setAllowNotifications,
                                onCategoryPushToggle = appViewModel::setCategoryEnabled,
                            )

                            // Each entry only sets settingsPage. The chosen sub-page then
                            // overrides this section until its back action clears it.
                            AppSection.Settings -> SettingsHomeScreen(
                                state = uiState,
                                onOpenCompanies = { settingsPage.value = SettingsPage.Companies },
                                onOpenAppearance = { settingsPage.value = SettingsPage.Appearance },
                                onOpenNotifications = { settingsPage.value = SettingsPage.Notifications },
                                onOpenAbout = { settingsPage.value = SettingsPage.About },
                            )

                            // Uses the same connection, service and category cascade as
                            // notifications, but with separate holders. Selections made here
                            // therefore never change the notification filters, and the reverse
                            // holds too.
                            AppSection.Commands -> CommandsScreen(
                                state = uiState,
                                selectedConnectionId = commandConnectionId.value,
                                onConnectionChange = {
                                    commandConnectionId.value = it
                                    commandServiceId.value = null
                                    commandCategoryId.value = null
                                },
                                selectedServiceId = commandServiceId.value,
                                onServiceChange = {
                                    commandServiceId.value = it
                                    commandCategoryId.value = null
                                },
                                selectedCategoryId = commandCategoryId.value,
                                onCategoryChange = { commandCategoryId.value = it },
                                onExecuteCommand = appViewModel::executeCommand,
                                onDismissCommandResult = appViewModel::dismissCommandResult,
                            )
                        }
                        }
                    }
                }
            }
        }
    }
}
