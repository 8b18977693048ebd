/*
 * Builds the settings screen and all its dialogs from the view model's UI state. Each dialog is
 * driven by a state holder created here: a Boolean for the simple dialogs and a nullable UserRow
 * target for the per-user ones. A non-null target shows its dialog below the Scaffold, and null
 * hides it. Rows and panes only set these holders, every change goes through model.repo, and the
 * results come back through model.state, which this screen collects and redraws from. While the
 * ferie pane is open, it replaces the list, and both the top bar and system back close it.
 */
package dk.welrodor.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.BuildConfig
import dk.welrodor.app.data.FeriePeriod
import dk.welrodor.app.data.Member
import dk.welrodor.app.data.Page
import dk.welrodor.app.data.UserRow
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.ConfirmDeleteDialog
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.ui.rememberPlayUpdateActions
import dk.welrodor.app.ui.resolveImageUrl

/**
 * Indstillinger: the app card for everyone; users, page permissions and ferie periods for admins.
 * The ferie list opens as its own pane (FeriePane) in place of the settings list.
 */
@Composable
fun SettingsScreen(model: AppViewModel, onBack: () -> Unit, onFeedback: () -> Unit, onLogout: () -> Unit) {
    // Collects only while the lifecycle is at least STARTED; each new UiState recomposes the parts
    // of this screen that read state.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The grant result is read again on the next composition, so the callback has nothing to do.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Set by the update helper's onDownloaded callback and read further down to show the restart
    // dialog.
    var playDownloaded by remember { mutableStateOf(false) }
    val playUpdates = rememberPlayUpdateActions(onMessage = { model.repo.notify(it) }, onDownloaded = { playDownloaded = true })
    // Kept as MutableState objects rather than delegated vars so the app card can open these
    // dialogs by setting them.
    val showSideload = remember { mutableStateOf(false) }
    val showPassword = remember { mutableStateOf(false) }

    // A missing user counts as not admin, which hides the admin sections and skips loading users.
    val isAdmin = state.user?.isAdmin == true
    val showAddUser = remember { mutableStateOf(false) }
    // Each non-null target opens the matching per-user dialog further down; setting it back to
    // null closes it.
    val permissionTarget = remember { mutableStateOf<UserRow?>(null) }
    val editTarget = remember { mutableStateOf<UserRow?>(null) }
    val resetTarget = remember { mutableStateOf<UserRow?>(null) }
    val deleteTarget = remember { mutableStateOf<UserRow?>(null) }
    val ferieTarget = remember { mutableStateOf<FeriePeriod?>(null) }
    var showFerie by remember { mutableStateOf(false) }
    // Tapping a period card opens the ferie pane, where it can be edited.
    val ferieOpen = isAdmin && (showFerie || ferieTarget.value != null)
    // Both values must be cleared, since either one alone keeps ferieOpen true.
    val closeFerie = { showFerie = false; ferieTarget.value = null }

    // Keyed on isAdmin, so the user list loads when the screen opens for an admin and again if
    // admin rights appear later; a non-admin never triggers the load.
    LaunchedEffect(isAdmin) { if (isAdmin) model.repo.loadUsers() }
    // Installed only while the pane is open, so system back then closes the pane instead of
    // leaving the settings screen.
    if (ferieOpen) BackHandler(onBack = closeFerie)

    // With zero content insets, the padding handed to the content holds only the top bar's height,
    // not the system bars.
    Scaffold(
        topBar = { WelrodorTopBar(if (ferieOpen) "Ferie" else "Indstillinger", if (ferieOpen) closeFerie else onBack) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        if (ferieOpen) {
            Box(Modifier.padding(padding).fillMaxSize()) { FeriePane(model, state) }
        } else {
            val users = state.users
            // When isTemplate is 0 or 1, non-templates come before templates; periods are then
            // ordered by startDate compared as text. A missing start sorts as 9999-12-31, after
            // any yyyy-MM-dd date, so a July period, a dateless period and a template are listed
            // in that order.
            val periods = state.tables.feriePeriods.sortedWith(compareBy({ it.isTemplate }, { it.startDate ?: "9999-12-31" }))
            LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Card(Modifier.fillMaxWidth()) {
                        // The card body comes from the object that AppPaneCardContent returns,
                        // invoked with that object as receiver; it gets the dialog flags so its
                        // rows can open them.
                        with(AppPaneCardContent(state, context, permissionLauncher, model, playUpdates, onFeedback, showSideload, showPassword)) {
                            invoke()
                        }
                    }
                }
                if (isAdmin) {
                    item { SectionLabel("Brugere") }
                    // Keying by id keeps each card's composition tied to its user when the list
                    // reorders or a user is removed.
                    items(users, key = { it.id }) { user ->
                        Card(Modifier.fillMaxWidth()) {
                            // The second argument is true only for the signed-in user's own row.
                            UsersPaneRowContent(user, user.id == state.user?.id, state, permissionTarget, editTarget, resetTarget, deleteTarget)
                        }
                    }
                    item { UsersPaneAddButton(showAddUser) }
                    item { SectionLabel("Ferie") }
                    // Items come from the sorted list by index, so they have no stable keys.
                    items(periods.size) { i -> FeriePeriodItem(periods, i, state, ferieTarget) }
                    item {
                        // Opens the pane without setting ferieTarget.
                        OutlinedButton(onClick = { showFerie = true }, modifier = Modifier.fillMaxWidth()) { Text("Administrer ferie") }
                    }
                }
                item {
                    Card(Modifier.fillMaxWidth()) {
                        // An unknown user shows an empty name after the label.
                        SettingRow(
                            { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
                            "Log ud",
                            "Logget ind som ${state.user?.username ?: ""}",
                            onLogout,
                        )
                    }
                }
            }
        }
    }

    if (showSideload.value) {
        // Runs once per opening; a newer version arrives in state.update, otherwise a message.
        LaunchedEffect(Unit) { model.repo.checkUpdates(BuildConfig.VERSION_CODE) }
        // Read on every recomposition, so the dialog switches to the new version as soon as
        // checkUpdates puts one into state.update.
        val update = state.update
        // Clearing the update on close means the next opening starts from the plain check title.
        val close = { showSideload.value = false; model.repo.clearUpdate() }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (update != null) "Ny version ${update.versionName}" else "Tjek for opdatering") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Installeret version: ${BuildConfig.VERSION_NAME}")
                    if (update != null && update.notes.isNotBlank()) Text(update.notes)
                }
            },
            confirmButton = {
                if (update != null) {
                    // If resolveImageUrl gives null, nothing is opened but the dialog still
                    // closes; a URL is handed to the system as an ACTION_VIEW intent.
                    TextButton(onClick = {
                        resolveImageUrl(model.baseUrl, update.apk)?.let { openSystemIntent(context, Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                        close()
                    }) { Text("Hent") }
                }
            },
            dismissButton = { TextButton(onClick = close) { Text("Luk") } },
        )
    }

    // Only Genstart calls playUpdates.complete(); dismissing or Senere just hides the dialog until
    // the next download callback sets the flag again.
    if (playDownloaded) {
        AlertDialog(
            onDismissRequest = { playDownloaded = false },
            title = { Text("Opdateringen er hentet") },
            text = { Text("Genstart appen for at installere den nye version.") },
            confirmButton = { TextButton(onClick = { playDownloaded = false; playUpdates.complete() }) { Text("Genstart") } },
            dismissButton = { TextButton(onClick = { playDownloaded = false }) { Text("Senere") } },
        )
    }

    if (showPassword.value) {
        // Remembered inside the if block, so both fields are forgotten when the dialog closes and
        // each opening starts empty.
        var current by remember { mutableStateOf("") }
        var next by remember { mutableStateOf("") }
        // Gem needs a non-empty current password and a non-blank new one, then closes at once
        // without waiting for the outcome of changePassword.
        AlertDialog(
            onDismissRequest = { showPassword.value = false },
            title = { Text("Skift adgangskode") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    PasswordField(current, { current = it }, "Nuværende adgangskode")
                    PasswordField(next, { next = it }, "Ny adgangskode")
                }
            },
            confirmButton = {
                TextButton(
                    enabled = current.isNotEmpty() && next.isNotBlank(),
                    onClick = { model.repo.changePassword(current, next); showPassword.value = false },
                ) { Text("Gem") }
            },
            dismissButton = { TextButton(onClick = { showPassword.value = false }) { Text("Annuller") } },
        )
    }

    if (showAddUser.value) {
        // The dialog never closes itself on save; the onSave passed here both creates the user and
        // hides the dialog.
        AddUserDialog(
            members = state.members,
            onDismiss = { showAddUser.value = false },
            onSave = { username, email, password, admin, memberId ->
                model.repo.createUser(username, email, password, admin, memberId)
                showAddUser.value = false
            },
        )
    }

    editTarget.value?.let { user ->
        var email by remember(user) { mutableStateOf(user.email ?: "") }
        // remember is keyed on the target user, so opening the dialog for another user resets both
        // fields. A null email shows as empty, and isAdmin counts as admin only when it equals 1.
        var admin by remember(user) { mutableStateOf(user.isAdmin == 1) }
        // Gem sends the email and admin flag to updateUser and closes immediately; Annuller or
        // dismissing the dialog discards the edits.
        AlertDialog(
            onDismissRequest = { editTarget.value = null },
            title = { Text("Rediger ${user.username}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    AppTextField(email, { email = it }, label = { Text("E-mail") }, singleLine = true)
                    AdminSwitch(admin) { admin = it }
                }
            },
            confirmButton = {
                TextButton(onClick = { model.repo.updateUser(user.id, email, admin); editTarget.value = null }) { Text("Gem") }
            },
            dismissButton = { TextButton(onClick = { editTarget.value = null }) { Text("Annuller") } },
        )
    }

    resetTarget.value?.let { user ->
        var password by remember(user) { mutableStateOf("") }
        // Gem stays disabled until the new password has a non-space character; like the edit
        // dialog, the field is keyed to the user.
        AlertDialog(
            onDismissRequest = { resetTarget.value = null },
            title = { Text("Ny adgangskode til ${user.username}") },
            text = {
                PasswordField(password, { password = it }, "Ny adgangskode")
            },
            confirmButton = {
                TextButton(
                    enabled = password.isNotBlank(),
                    onClick = { model.repo.setUserPassword(user.id, password); resetTarget.value = null },
                ) { Text("Gem") }
            },
            dismissButton = { TextButton(onClick = { resetTarget.value = null }) { Text("Annuller") } },
        )
    }

    // Confirming deletes by id and clears the target, which closes the dialog.
    deleteTarget.value?.let { user ->
        ConfirmDeleteDialog(
            title = "Slet bruger?",
            text = "\"${user.username}\" kan ikke længere logge ind.",
            onConfirm = { model.repo.deleteUser(user.id); deleteTarget.value = null },
            onDismiss = { deleteTarget.value = null },
        )
    }

    // Pages are ordered by sortOrder, with id breaking ties so pages with equal orders stay in a
    // fixed sequence.
    permissionTarget.value?.let { user ->
        val pages = state.pages.sortedWith(compareBy({ it.sortOrder }, { it.id }))
        // Remembered per user, so the callback keeps one instance across recompositions while it
        // stays bound to this user's id.
        val onSet = remember(user) {
            { page: Page, level: String, viewScope: String, viewIds: List<Int>, editScope: String, editIds: List<Int> ->
                model.repo.setPagePermission(page.id, user.id, level, viewScope, viewIds, editScope, editIds)
            }
        }
        // Rebuilt on every composition from the current pages and permissions, so a saved change
        // shows in the open dialog once state updates.
        val content = PermissionItemContent(pages, state.pagePermissions, user, state.members, onSet)
        AlertDialog(
            onDismissRequest = { permissionTarget.value = null },
            title = { Text("Rettigheder for ${user.username}") },
            text = {
                LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The list is capped at 480 dp so a long page list scrolls inside the dialog;
                    // each row is drawn by calling content with its page index.
                    items(pages.size) { i -> with(content) { invoke(i) } }
                }
            },
            confirmButton = { TextButton(onClick = { permissionTarget.value = null }) { Text("Luk") } },
        )
    }
}

/**
 * Only the Switch toggles; the label takes the remaining width and is not clickable.
 */
@Composable
private fun AdminSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Overhoved", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Its fields live in remember inside the dialog, which is composed only while showAddUser is true,
 * so every opening starts blank.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddUserDialog(
    members: List<Member>,
    onDismiss: () -> Unit,
    onSave: (username: String, email: String, password: String, isAdmin: Boolean, memberId: Int?) -> Unit,
) {
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var admin by remember { mutableStateOf(false) }
    var memberId by remember { mutableStateOf<Int?>(null) }
    // Opret requires a non-blank username and password; the email may be empty and the member may
    // be null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tilføj bruger") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextField(username, { username = it }, label = { Text("Brugernavn") }, singleLine = true)
                AppTextField(email, { email = it }, label = { Text("E-mail") }, singleLine = true)
                PasswordField(password, { password = it }, "Adgangskode")
                AdminSwitch(admin) { admin = it }
                Text("Familiemedlem", style = MaterialTheme.typography.labelMedium)
                // Single choice: tapping the selected member clears memberId, tapping another
                // member replaces it, and making no choice passes null.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    members.forEach { m ->
                        FilterChip(
                            selected = memberId == m.id,
                            onClick = { memberId = if (memberId == m.id) null else m.id },
                            label = { Text(m.name) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = username.isNotBlank() && password.isNotBlank(),
                onClick = { onSave(username, email, password, admin, memberId) },
            ) { Text("Opret") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuller") } },
    )
}
