package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.ui.AppTextField

/**
 * Log ind with username or e-mail. A new family is created from a dialog; the server address can
 * be changed at the bottom.
 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    var username by rememberSaveable { mutableStateOf(vm.lastUsername) }
    var password by remember { mutableStateOf("") }
    var rememberMe by rememberSaveable { mutableStateOf(true) }
    var showRegister by remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.CalendarMonth, contentDescription = null, Modifier.size(34.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            Text("Log ind", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            AppTextField(
                username,
                { username = it },
                Modifier.fillMaxWidth(),
                label = { Text("Brugernavn eller e-mail") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            PasswordField(password, { password = it }, "Adgangskode", Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                Text("Husk mig")
            }
            Button(
                onClick = { vm.login(username, password, rememberMe) },
                enabled = !state.busy && username.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.busy) "Logger ind…" else "Log ind") }
            TextButton(onClick = { showRegister = true }) { Text("Opret en ny familie") }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Server: ${vm.baseUrl}",
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { showServer = true }) { Text("Skift") }
            }
        }
    }

    if (showRegister) {
        RegisterDialog(vm, onDismiss = { showRegister = false }, onCreated = { name -> username = name; showRegister = false })
    }

    if (showServer) {
        var url by remember { mutableStateOf(vm.baseUrl) }
        AlertDialog(
            onDismissRequest = { showServer = false },
            title = { Text("Serveradresse") },
            text = {
                AppTextField(
                    url,
                    { url = it },
                    label = { Text("Adresse") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
            },
            confirmButton = {
                TextButton(enabled = url.isNotBlank(), onClick = { vm.saveBaseUrl(url.trim()); showServer = false }) { Text("Gem") }
            },
            dismissButton = { TextButton(onClick = { showServer = false }) { Text("Annuller") } },
        )
    }
}

/** The outcome comes back through the callback; a failure keeps the dialog open with its error. */
@Composable
private fun RegisterDialog(vm: AppViewModel, onDismiss: () -> Unit, onCreated: (String) -> Unit) {
    var familyName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Opret familie") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextField(familyName, { familyName = it }, label = { Text("Familiens navn") }, singleLine = true)
                AppTextField(
                    email,
                    { email = it },
                    label = { Text("E-mail") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                AppTextField(username, { username = it }, label = { Text("Brugernavn") }, singleLine = true)
                PasswordField(password, { password = it }, "Adgangskode")
                PasswordField(password2, { password2 = it }, "Gentag adgangskode")
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !sending && familyName.isNotBlank() && email.isNotBlank() && username.isNotBlank() &&
                    password.isNotEmpty() && password2.isNotEmpty(),
                onClick = {
                    sending = true
                    error = null
                    vm.register(familyName, email, username, password, password2) { ok, message ->
                        sending = false
                        if (ok) onCreated(username.trim()) else error = message ?: "Familien kunne ikke oprettes"
                    }
                },
            ) { Text(if (sending) "Opretter…" else "Opret") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuller") } },
    )
}
