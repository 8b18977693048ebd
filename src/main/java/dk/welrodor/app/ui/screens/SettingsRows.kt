/*
 * Small building blocks for the settings screens: list rows with an optional switch, member filter
 * chips, section labels, cards, an add button, a password field, and helpers that open system
 * pages or change the reminder setting. The rows keep no state and only report taps through their
 * callbacks. The caller owns every checked value and selection and must pass the new one back in
 * before the row shows it. toggleReminders and openExactAlarmSettings both act through a Context,
 * and system intents go through openSystemIntent, so a missing settings page never crashes the
 * tap.
 */
package dk.welrodor.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import dk.welrodor.app.ui.AppTextField
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.FeriePeriod
import dk.welrodor.app.data.Member
import dk.welrodor.app.util.Dates

/**
 * Keeps a chip label on one unwrapped line; text that does not fit is cut off instead of growing
 * the chip's height.
 */
@Composable
internal fun ChipLabel(text: String) {
    Text(text, maxLines = 1, softWrap = false)
}

/**
 * A clickable list row with a transparent background so it blends into the card around it; the
 * whole row, not only the text, triggers onClick.
 */
@Composable
internal fun SettingRow(icon: @Composable () -> Unit, title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = icon,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * The row and the Switch both call onCheckedChange with the negated value, so tapping anywhere
 * gives the same result; the row never flips checked itself and shows the new position only once
 * the caller passes it back.
 */
@Composable
internal fun SettingSwitchRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = icon,
        trailingContent = { Switch(checked = checked, onCheckedChange = onCheckedChange) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable { onCheckedChange(!checked) },
    )
}

/** Turning reminders on asks for the notification permission first where Android requires it. */
internal fun toggleReminders(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    model: AppViewModel,
    enabled: Boolean,
) {
    // The request is made only when turning on, on Android 13 or later, and while the permission
    // is not yet granted; turning off or an earlier Android never prompts.
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Runs right after the launch without waiting for the grant result, so the stored setting
    // follows the switch whether or not the user allows notifications.
    model.repo.setReminders(enabled)
}

/** The system page where the app is allowed to set exact alarms (Android 12+). */
internal fun openExactAlarmSettings(context: Context) {
    // The package: URI points the system page at this app's own entry.
    openSystemIntent(context, Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.packageName)))
}

/** A device without a matching settings page leaves the tap without effect. */
internal fun openSystemIntent(context: Context, intent: Intent) {
    // runCatching drops every exception from startActivity, not only a missing activity, and
    // reports nothing back to the caller.
    runCatching { context.startActivity(intent) }
}

/**
 * Multi-select chips over all members, where selected holds member ids. A tap sends a new list
 * with the id removed when on or appended at the end when off, so [2] followed by a tap on member
 * 5 sends [2, 5]. An empty list is a valid result.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MemberScopeChips(members: List<Member>, selected: List<Int>, onChange: (List<Int>) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        members.forEach { m ->
            val on = m.id in selected
            FilterChip(
                selected = on,
                onClick = { onChange(if (on) selected - m.id else selected + m.id) },
                label = { Text(m.name) },
            )
        }
    }
}

// ---------- Ferie ----------

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

@Composable
internal fun ListRow(title: String, subtitle: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** "3. jun – 9. jun 2025"; a template has no dates. */
internal fun feriePeriodLabel(period: FeriePeriod): String {
    // isTemplate is compared to 1, so a template returns its fixed label even when it carries
    // dates.
    if (period.isTemplate == 1) return "Generelt ferieskema"
    val start = Dates.parse(period.startDate) ?: return "Ingen datoer"
    // A missing or unparseable end falls back to start, giving a one-day range.
    val end = Dates.parse(period.endDate) ?: start
    // Only the end's year is printed, so a period from late December into January shows the later
    // year once, at the end.
    return "${Dates.formatShort(start)} – ${Dates.formatShort(end)} ${end.year}"
}

@Composable
internal fun AddPill(text: String, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, which gives fully rounded ends whatever the button's
    // height.
    FilledTonalButton(onClick = onClick, shape = RoundedCornerShape(50)) {
        Icon(Icons.Default.Add, contentDescription = null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text)
    }
}

@Composable
internal fun FeriePeriodCardContent(period: FeriePeriod, members: List<Member>) {
    Column(Modifier.padding(12.dp)) {
        Text(period.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Text(feriePeriodLabel(period), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // No members chosen means the whole family.
        Text(
            if (members.isEmpty()) "Hele familien" else members.joinToString(", ") { it.name },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Wraps AppTextField as a single-line password input with the password keyboard and masked
 * characters; the value itself stays with the caller.
 */
@Composable
internal fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) =
    AppTextField(
        value, onValueChange, modifier, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = PasswordVisualTransformation(),
    )
