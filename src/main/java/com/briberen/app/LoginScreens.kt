/*
 * Sign-in UI: a full-screen loading indicator, the first sign-in form, and two pieces reused by
 * the company screens, namely the credential fields and a button that locks itself while work
 * runs. The sign-in form keeps company, login and password in local saveable state. The server
 * address, however, comes from BriberenUiState.baseUrlInput, and edits to it are reported through
 * onBaseUrlChange, so that value lives with the caller. Submitting only calls back, and progress
 * returns through state.isBusy.
 */
package com.briberen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.briberen.app.ui.theme.AppBackground
import com.briberen.app.ui.theme.AppBlue
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted

/**
 * Shows a spinner and a caption centred over the app background, filling all the space it is
 * given.
 */
@Composable
internal fun LoadingScreen(isDarkTheme: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            CircularProgressIndicator(color = AppBlue)
            Text("Загрузка…", style = MaterialTheme.typography.bodyMedium, color = AppTextMuted)
        }
    }
}

/**
 * Sign-in by company, login and password; the server field shows only where the configuration
 * allows a manual address.
 */
@Composable
internal fun ClientLoginScreen(
    state: BriberenUiState,
    isDarkTheme: Boolean,
    onAddCompany: (String, String, String) -> Unit,
    onBaseUrlChange: (String) -> Unit,
) {
    // Only these three values are local. They stay filled after a submit, so a sign-in can be
    // retried without retyping.
    var company by rememberSaveable { mutableStateOf("") }
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    PageColumn {
        PageHeader("Вход")
        Text(
            "Войдите в компанию, чтобы получать уведомления.",
            style = MaterialTheme.typography.bodyMedium,
            color = AppTextMuted,
        )
        SurfaceCard {
            // The server value and its change handler are hoisted to the caller, unlike the other
            // three fields, which write to local state.
            CredentialFields(
                showServer = BriberenServerConfig.allowManualServerAddress,
                server = state.baseUrlInput,
                onServerChange = onBaseUrlChange,
                company = company,
                onCompanyChange = { company = it },
                login = login,
                onLoginChange = { login = it },
                password = password,
                onPasswordChange = { password = it },
            )
            // The button is disabled while busy, which keeps a second tap from sending another
            // sign-in.
            BusyButton(
                text = "Войти",
                isBusy = state.isBusy,
                onClick = { onAddCompany(company, login, password) },
            )
        }
    }
}

/**
 * Fields shared by sign-in, adding a company and editing a connection.
 */
@Composable
internal fun CredentialFields(
    showServer: Boolean,
    server: String,
    onServerChange: (String) -> Unit,
    company: String,
    onCompanyChange: (String) -> Unit,
    login: String,
    onLoginChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
) {
    // Fields come in the order server (only when shown), company, login, password. The server
    // field asks for the URI keyboard.
    if (showServer) {
        OutlinedTextField(
            value = server,
            onValueChange = onServerChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Сервер") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            colors = inputColors(),
        )
    }
    // Every field is single-line and takes its colours from inputColors, so all three forms look
    // the same.
    OutlinedTextField(
        value = company,
        onValueChange = onCompanyChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Компания") },
        singleLine = true,
        colors = inputColors(),
    )
    OutlinedTextField(
        value = login,
        onValueChange = onLoginChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Логин") },
        singleLine = true,
        colors = inputColors(),
    )
    // The password is masked on screen, but the change callback receives the plain text as typed.
    OutlinedTextField(
        value = password,
        onValueChange = onPasswordChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Пароль") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        colors = inputColors(),
    )
}

/**
 * A filled button that is disabled and shows a spinner beside its caption while isBusy.
 */
@Composable
internal fun BusyButton(text: String, isBusy: Boolean, onClick: () -> Unit) {
    // Disabling the button while busy is what stops repeat clicks; the spinner inside it only
    // signals the wait.
    Button(
        onClick = onClick,
        enabled = !isBusy,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = AppBlue, contentColor = Color.White),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 16 dp spinner sits before the caption only while busy, and it disappears as soon
            // as isBusy turns false.
            if (isBusy) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = AppText)
            }
            Text(text)
        }
    }
}
