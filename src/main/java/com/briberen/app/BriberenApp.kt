/*
 * Builds the app's root screen from the view model's UI state and a set of remembered navigation
 * values. BriberenAppContent reads and writes those values through the MutableState objects handed
 * to it. The chosen section, the pages opened over it and the connection, service and category
 * filters all live here, so the root can close pages on back, on a section change or on sign-out.
 * A notification intent is matched to a loaded connection and opened once. After each composition,
 * the notification-center visibility and the inbox filter are pushed to BriberenForegroundState.
 */
package com.briberen.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.briberen.app.data.AppThemeMode
import com.briberen.app.ui.theme.AppBlue
import com.briberen.app.ui.theme.AppBlueSoft
import com.briberen.app.ui.theme.AppDanger
import com.briberen.app.ui.theme.AppSurface
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted
import com.briberen.app.ui.theme.BriberenTheme

/**
 * Hides the navigation bar; a swipe from the edge shows it for a while.
 */
fun configureImmersiveNavigation(activity: ComponentActivity) {
    val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    // With this behavior, a swipe brings the hidden bar back only for a moment, and it hides again
    // without the app having to call hide a second time.
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    // Only the navigation bar is hidden and the status bar stays, which is why PageColumn pads for
    // the status bar itself.
    controller.hide(WindowInsetsCompat.Type.navigationBars())
}

/**
 * Root of the UI: holds the navigation state, applies the theme chosen in the preferences, draws
 * the bottom bar once signed in and the messages, and opens the notification a notification
 * intent names.
 */
@Composable
fun BriberenApp(viewModel: BriberenViewModel, intent: Intent?) {
    // The State object itself is kept, not just its value, because it is passed into
    // BriberenAppContent. That content is remembered, yet it can still read fresh values through
    // this State.
    val uiState = viewModel.uiState.collectAsState()
    // Reading the value here makes this composable recompose on every UI state change, so the
    // theme, bar and message checks below stay current.
    val state = uiState.value
    val darkTheme = when (state.preferences.themeMode) {
        // System follows the device's dark setting and recomposes when that setting changes.
        AppThemeMode.System -> isSystemInDarkTheme()
        AppThemeMode.Light -> false
        AppThemeMode.Dark -> true
    }
    // Being signed in means only that a session is present; the bottom bar, back handling and
    // sign-out reset all key off this flag.
    val isAuthenticated = state.session != null

    // These navigation values are remembered here rather than kept in the view model. They are
    // shared by reference with BriberenAppContent, so a write on either side is seen by both.
    val openedNotificationId = remember { mutableStateOf<String?>(null) }
    val openedNotificationConnectionId = remember { mutableStateOf<String?>(null) }
    val editingCompanyConnectionId = remember { mutableStateOf<String?>(null) }
    val openedCompanyConnectionId = remember { mutableStateOf<String?>(null) }
    val settingsPage = remember { mutableStateOf<SettingsPage?>(null) }
    val modalPage = remember { mutableStateOf<ModalPage?>(null) }
    val dashboardConnectionId = remember { mutableStateOf<String?>(null) }
    val notificationConnectionId = remember { mutableStateOf<String?>(null) }
    val activeNotificationFilter = remember { mutableStateOf(NotificationViewFilter.All) }
    val activeServiceId = remember { mutableStateOf<String?>(null) }
    val activeCategoryId = remember { mutableStateOf<String?>(null) }
    // Center is the section shown at start and after every sign-out.
    val selectedSection = remember { mutableStateOf(AppSection.Center) }
    val commandConnectionId = remember { mutableStateOf<String?>(null) }
    val commandServiceId = remember { mutableStateOf<String?>(null) }
    val commandCategoryId = remember { mutableStateOf<String?>(null) }
    // Holds the last intent that was opened; the effect below compares against it by identity, not
    // by its extras.
    val handledIntent = remember { mutableStateOf<Intent?>(null) }
    // Choosing a section closes whatever page is opened over the sections.
    val showSection = { section: AppSection ->
        openedNotificationId.value = null
        openedNotificationConnectionId.value = null
        editingCompanyConnectionId.value = null
        openedCompanyConnectionId.value = null
        settingsPage.value = null
        modalPage.value = null
        selectedSection.value = section
    }

    // A notification intent is handled once, as soon as the connection it names is loaded.
    LaunchedEffect(intent, state.connections) {
        // An intent that carries no notification id is not a notification intent and is ignored.
        val notificationId = intent?.getStringExtra(MainActivity.EXTRA_NOTIFICATION_ID) ?: return@LaunchedEffect
        // The effect restarts each time the connection list changes. This identity check keeps an
        // already opened notification from reopening after the user has closed it.
        if (handledIntent.value === intent) return@LaunchedEffect
        val connectionId = intent.getStringExtra(MainActivity.EXTRA_CONNECTION_ID)
        val projectId = intent.getStringExtra(MainActivity.EXTRA_PROJECT_ID)
        val recipientId = intent.getStringExtra(MainActivity.EXTRA_RECIPIENT_ID)
        // The connection id is tried first. If it is missing or unknown, the project and recipient
        // pair is used instead. For example, an intent naming connection c9 with project p1 and
        // recipient u2 opens under the loaded connection whose projectId is p1 and whose userId is
        // u2.
        val connection = state.connections.firstOrNull { it.connectionId == connectionId }
            ?: state.connections.firstOrNull { it.projectId == projectId && it.userId == recipientId }
            ?: return@LaunchedEffect
        // The intent is marked handled only once a connection matches. An intent that arrives
        // before the connections load is therefore tried again when state.connections changes.
        handledIntent.value = intent
        openedNotificationId.value = notificationId
        openedNotificationConnectionId.value = connection.connectionId
        // The notification is opened on the connection that was found, which may differ from the
        // id in the intent when the fallback matched.
        viewModel.openNotificationDetails(connection.connectionId, notificationId)
    }

    // Signing out leaves no page open for the next sign-in.
    LaunchedEffect(isAuthenticated) {
        if (!isAuthenticated) {
            // This also runs on the first composition, where a signed-out start simply selects
            // Center with nothing open.
            showSection(AppSection.Center)
        }
    }

    // The notification center is on screen while its section shows with nothing opened over it
    // and the activity is started.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // For example, a signed-in user on the Notifications section, with the activity started and no
    // details, settings or modal page open, makes this true; opening any details page makes it
    // false.
    val notificationCenterVisible = lifecycleState.isAtLeast(Lifecycle.State.STARTED) &&
        isAuthenticated && !state.isHydrating &&
        selectedSection.value == AppSection.Notifications &&
        openedNotificationId.value == null && settingsPage.value == null && modalPage.value == null
    // These values are copied into locals so the matcher lambda keeps the filter of this
    // composition instead of reading the MutableStates whenever it is later called.
    val shownConnectionId = notificationConnectionId.value
    val shownFilter = activeNotificationFilter.value
    val shownServiceId = activeServiceId.value
    val shownCategoryId = activeCategoryId.value
    // SideEffect runs after every successful composition, so the foreground state always follows
    // the latest visibility. The matcher is replaced only while the center is visible.
    SideEffect {
        BriberenForegroundState.setNotificationCenterVisible(notificationCenterVisible)
        if (notificationCenterVisible) {
            // A notification passes only when every active filter agrees; a null service, category
            // or connection filter lets everything through for that filter.
            BriberenForegroundState.setInboxMatcher { connectionId, notification ->
                (shownConnectionId == null || shownConnectionId == connectionId) &&
                    shownFilter.matches(notification) &&
                    (shownServiceId == null || shownServiceId == notification.serviceId) &&
                    (shownCategoryId == null || shownCategoryId == notification.categoryId ||
                        shownCategoryId == "$connectionId::${notification.categoryId}")
            }
        }
    }

    // Back closes the topmost opened page in the order BriberenAppContent draws them.
    BackHandler(
        enabled = isAuthenticated && (openedNotificationId.value != null || settingsPage.value != null || modalPage.value != null),
    ) {
        // The branches run from the topmost page down, and each back press removes only one layer.
        when {
            openedNotificationId.value != null -> {
                openedNotificationId.value = null
                openedNotificationConnectionId.value = null
            }
            // Inside the Companies page, the edit form closes before the company it was opened
            // from.
            settingsPage.value == SettingsPage.Companies && editingCompanyConnectionId.value != null ->
                editingCompanyConnectionId.value = null
            settingsPage.value == SettingsPage.Companies && openedCompanyConnectionId.value != null ->
                openedCompanyConnectionId.value = null
            // The else branch is reached only with a modal page open, since the handler is enabled
            // only when one of the three pages is set.
            settingsPage.value != null -> settingsPage.value = null
            else -> modalPage.value = null
        }
    }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The key covers only the plain values that BriberenAppContent takes. The MutableStates are
    // the same objects on every recomposition, so changing them never rebuilds the content. Any
    // new plain parameter must be added to these keys, or the content keeps its first value.
    val content = remember(focusManager, keyboardController, darkTheme, isAuthenticated, viewModel) {
        BriberenAppContent(
            focusManager = focusManager,
            keyboardController = keyboardController,
            darkTheme = darkTheme,
            isAuthenticated = isAuthenticated,
            appViewModel = viewModel,
            openedNotificationId = openedNotificationId,
            openedNotificationConnectionId = openedNotificationConnectionId,
            editingCompanyConnectionId = editingCompanyConnectionId,
            openedCompanyConnectionId = openedCompanyConnectionId,
            settingsPage = settingsPage,
            modalPage = modalPage,
            dashboardConnectionId = dashboardConnectionId,
            notificationConnectionId = notificationConnectionId,
            activeNotificationFilter = activeNotificationFilter,
            activeServiceId = activeServiceId,
            activeCategoryId = activeCategoryId,
            selectedSection = selectedSection,
            commandConnectionId = commandConnectionId,
            commandServiceId = commandServiceId,
            commandCategoryId = commandCategoryId,
            uiState = uiState,
        )
    }

    BriberenTheme(darkTheme = darkTheme) {
        // The zero contentWindowInsets stop the Scaffold from adding system-bar padding, because
        // the pages apply the status bar inset themselves.
        Scaffold(
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                if (isAuthenticated && !state.isHydrating) {
                    // The bar appears only when signed in and after hydration ends, matching the
                    // condition used for the notification center.
                    BriberenBottomBar(
                        selectedSection = selectedSection,
                        onSelect = { section ->
                            showSection(section)
                        },
                    )
                }
            },
        ) { innerPadding ->
            // The messages stand below the page, above the bottom bar, so they never cover it.
            Column(modifier = Modifier.fillMaxSize().padding(bottom = innerPadding.calculateBottomPadding())) {
                // The weight gives the page all the height the message cards leave over, so the
                // messages push the page up rather than overlap it.
                Box(modifier = Modifier.weight(1f)) {
                    // Zero padding is passed because the enclosing Column already applies the
                    // Scaffold's bottom padding.
                    content(PaddingValues(0.dp))
                }
                // When both messages are present, the error card sits above the info card.
                state.errorMessage?.let { message ->
                    MessageCard(message, isError = true, onDismiss = viewModel::dismissErrorMessage)
                }
                state.infoMessage?.let { message ->
                    MessageCard(message, isError = false, onDismiss = viewModel::dismissInfoMessage)
                }
            }
        }
    }
}

@Composable
private fun BriberenBottomBar(
    selectedSection: MutableState<AppSection>,
    onSelect: (AppSection) -> Unit,
) {
    // Every AppSection entry gets an item, in declaration order, so adding a section adds a tab.
    NavigationBar(containerColor = AppSurface) {
        AppSection.entries.forEach { section ->
            NavigationBarItem(
                selected = selectedSection.value == section,
                onClick = { onSelect(section) },
                icon = { Icon(section.icon, contentDescription = null) },
                label = { Text(section.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = AppBlue,
                    selectedTextColor = AppBlue,
                    indicatorColor = AppBlueSoft,
                    unselectedIconColor = AppTextMuted,
                    unselectedTextColor = AppTextMuted,
                ),
            )
        }
    }
}

@Composable
private fun MessageCard(message: String, isError: Boolean, onDismiss: () -> Unit) {
    // Errors get the danger colour with white text; info messages use the normal surface and text
    // colours.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = if (isError) AppDanger else AppSurface,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = if (isError) Color.White else AppText,
            )
            // The card never hides itself; it disappears only when the caller clears the message
            // it was given.
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Закрыть",
                    tint = if (isError) Color.White else AppText,
                )
            }
        }
    }
}
