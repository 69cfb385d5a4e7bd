/*
 * Hosts the Compose UI and gives it the intent that opened or reopened the activity. onCreate and
 * onNewIntent both write that intent into Compose state that setContent reads, so a new intent
 * re-renders BriberenApp without recreating the activity. onStart and onStop tell the view model
 * whether the UI is active, and onStop also clears the notification-center visibility flag first.
 * Immersive navigation is set up at creation and again whenever the window regains focus.
 */
package com.briberen.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    private val appViewModel: BriberenViewModel by viewModels()
    /**
     * Held as Compose state so that an intent arriving through onNewIntent recomposes BriberenApp
     * with the new value.
     */
    private val notificationIntentState: MutableState<Intent?> = mutableStateOf(null)
    // The alerts are dropped while POST_NOTIFICATIONS is denied; a refusal changes nothing else.
    private val notificationPermissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationIntentState.value = intent
        enableEdgeToEdge()
        configureImmersiveNavigation(this)
        // Asks for POST_NOTIFICATIONS only while the notifier reports it cannot post, so an
        // already granted permission brings up no prompt.
        if (!appViewModel.notifier.canPostNotifications()) {
            notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            BriberenApp(
                appViewModel,
                notificationIntentState.value,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent, so later reads of intent return this one rather
        // than the launch intent.
        setIntent(intent)
        notificationIntentState.value = intent
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            configureImmersiveNavigation(this)
        }
    }

    override fun onStart() {
        super.onStart()
        appViewModel.setUiActive(true)
    }

    override fun onStop() {
        BriberenForegroundState.setNotificationCenterVisible(false)
        appViewModel.setUiActive(false)
        super.onStop()
    }

    companion object {
        const val EXTRA_PROJECT_ID = "briberen.project_id"
        const val EXTRA_CONNECTION_ID = "briberen.connection_id"
        const val EXTRA_NOTIFICATION_ID = "briberen.notification_id"
        const val EXTRA_RECIPIENT_ID = "briberen.recipient_id"
    }
}
