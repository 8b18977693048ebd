/*
 * Renders the settings card's content: the theme picker, the reminder switch, the exact-alarm and
 * notification permission controls, and the rows for resyncing reminders, test reminders, updates,
 * feedback and password change. All data comes from one UiState snapshot passed into the
 * constructor. Each tap is forwarded to the view model's repo, to the permission launcher, to a
 * system settings intent, or to one of the caller's callbacks and flags. Each row reflects a
 * change only when the caller builds this class again with a newer state.
 */
package dk.welrodor.app.ui.screens

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.PlayUpdateActions
import dk.welrodor.app.ui.isInstalledFromPlay

/**
 * Holds everything the card content needs for one composition. The two MutableState flags belong
 * to the caller: this class only sets them to true, so the caller must show and dismiss the
 * sideload and password dialogs.
 */
internal class AppPaneCardContent(
    private val state: UiState,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val model: AppViewModel,
    private val playUpdates: PlayUpdateActions,
    private val onFeedback: () -> Unit,
    private val showSideload: MutableState<Boolean>,
    private val showPassword: MutableState<Boolean>,
) {
    /**
     * Because this is a member extension on ColumnScope, a caller needs both this object and a
     * ColumnScope receiver in scope to call it.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Tema", style = MaterialTheme.typography.titleSmall)
                    // 8 farvevalg udfyldt i to rækker af 4 – ingen rullelinje.
                    // Alignment.Top i begge rækker aligner chips øverst.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // A chip is selected only when state.theme equals its id exactly. If
                            // the stored theme is none of the eight ids, no chip is highlighted. A
                            // click calls setTheme, and the highlight moves only after a new state
                            // carries the new id.
                            listOf("light" to "Lyst", "dark" to "Mørkt", "pink" to "Pink", "purple" to "Lilla").forEach { (id, label) ->
                                FilterChip(
                                    selected = state.theme == id,
                                    onClick = { model.repo.setTheme(id) },
                                    label = { ChipLabel(label) }
                                )
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            listOf("green" to "Grøn", "blue" to "Blå", "orange" to "Orange", "red" to "Rød").forEach { (id, label) ->
                                FilterChip(
                                    selected = state.theme == id,
                                    onClick = { model.repo.setTheme(id) },
                                    label = { ChipLabel(label) }
                                )
                            }
                        }
                    }
                }
                HorizontalDivider()
                // The switch always shows state.remindersEnabled rather than local state.
                // toggleReminders receives the requested value, so the switch stays put until the
                // state it reads changes.
                SettingSwitchRow(
                    { Icon(Icons.Default.Notifications, contentDescription = null) },
                    title = "Påmindelser",
                    subtitle = "Skal være slået til – vælg selv minutter pr. post",
                    checked = state.remindersEnabled,
                    onCheckedChange = { toggleReminders(context, permissionLauncher, model, it) }
                )
                HorizontalDivider()
                // canScheduleExactAlarms exists only from API 31 (S). On older devices this whole
                // block is skipped, including the notification button and its divider.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12+: tilladelse til præcise alarmer
                    val am = context.getSystemService(AlarmManager::class.java)
                    // A null AlarmManager counts as not allowed. The value is read during
                    // composition, so after the user returns from system settings the subtitle
                    // updates only when this content recomposes.
                    val alarmsAllowed = am?.canScheduleExactAlarms() == true
                    SettingRow(
                        { Icon(Icons.Default.DateRange, contentDescription = null) },
                        title = "Præcise påmindelser",
                        subtitle = if (alarmsAllowed)
                            "Tilladt – påmindelser kan komme præcist"
                            else "Tryk her og vælg “Tillad” i systemindstillingerne",
                        onClick = { openExactAlarmSettings(context) }
                    )
                    // This button opens the same exact-alarm screen as the row above, for users
                    // who miss that the row is tappable.
                    OutlinedButton(
                        onClick = { openExactAlarmSettings(context) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                    ) { Text("Tillad præcise alarmer") }
                    // Builds a "package:" URI from this app's own package name, so the system
                    // opens this app's details page rather than a generic list.
                    OutlinedButton(
                        onClick = {
                            openSystemIntent(
                                context,
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + context.packageName)
                                )
                            )
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp)
                    ) { Text("Åbn appens indstillinger") }

                    // Notifikationer (Android 13+)
                    val postPerm = android.Manifest.permission.POST_NOTIFICATIONS
                    // Below TIRAMISU (API 33), notifications need no runtime grant and count as
                    // allowed. The short-circuit means checkSelfPermission runs only on 33 and up.
                    // Inside this S-only block, API 31 and 32 therefore always report true.
                    val notifAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ContextCompat.checkSelfPermission(context, postPerm) ==
                            PackageManager.PERMISSION_GRANTED
                    // The button appears only while the permission is missing. The Boolean result
                    // goes to whatever callback the caller attached to permissionLauncher, the
                    // same launcher that toggleReminders receives.
                    if (!notifAllowed) {
                        OutlinedButton(
                            onClick = { permissionLauncher.launch(postPerm) },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                        ) { Text("Tillad notifikationer") }
                    }
                    // This divider sits inside the version branch, so devices below S go straight
                    // from the reminders divider to the resync row without a doubled line.
                    HorizontalDivider()
                }
                // Only triggers repo.resyncReminders(). Any count of planned reminders reaches the
                // user through that call, not through this row.
                SettingRow(
                    { Icon(Icons.Default.Refresh, contentDescription = null) },
                    title = "Genplanlæg påmindelser",
                    subtitle = "Tjek hvor mange fremtidige påmindelser der er planlagt",
                    onClick = { model.repo.resyncReminders() }
                )
                HorizontalDivider()
                SettingRow(
                    { Icon(Icons.Default.PlayArrow, contentDescription = null) },
                    title = "Send testpåmindelse",
                    subtitle = "Tjek at notifikationer virker",
                    onClick = { model.repo.sendTestReminder() }
                )
                HorizontalDivider()
                // Play installs start the in-app update check. Any other install source just
                // raises showSideload, leaving the caller to explain how to update.
                SettingRow(
                    { Icon(Icons.Default.Info, contentDescription = null) },
                    title = "Tjek for opdatering",
                    subtitle = "Opdater gennem Google Play",
                    onClick = { if (isInstalledFromPlay(context)) playUpdates.check() else showSideload.value = true }
                )
                HorizontalDivider()
                SettingRow(
                    { Icon(Icons.Default.Email, contentDescription = null) },
                    title = "Send feedback",
                    subtitle = "Fortæl os, hvad der kan blive bedre",
                    onClick = onFeedback
                )
                HorizontalDivider()
                // Unlike the other rows, title and subtitle are passed by position here. The
                // trailing lambda only raises showPassword, and the password dialog itself is the
                // caller's.
                SettingRow({ Icon(Icons.Default.Lock, contentDescription = null) }, "Skift adgangskode", "Skift din egen adgangskode") { showPassword.value = true }
        }
    }
}
