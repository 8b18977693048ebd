package dk.welrodor.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.welrodor.app.data.Member
import dk.welrodor.app.data.Show
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.DateField
import dk.welrodor.app.util.Dates

/** Ugedagene man kan vælge, når et nyt afsnit kommer ud. */
private val ShowDayChoices = listOf("Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag", "Lørdag", "Søndag")

/**
 * initial null means adding a new show. Gem stays disabled until the name is non-blank, and the
 * name is trimmed on save.
 */
@Composable
private fun ShowDialog(
    initial: Show?, initialId: Int?, members: List<Member>, platforms: List<String>,
    onDismiss: () -> Unit, onNext: (() -> Unit)?,
    onSave: (ShowForm) -> Unit, onDelete: (() -> Unit)?,
) {
    // All fields keep their state when the type chip is switched. On save, fields that do not
    // apply to the chosen type are replaced: a film gets season 1, episode 0, and no day or date,
    // while a series gets no progress.
    var type by remember { mutableStateOf(initial?.type ?: "serie") }
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var platform by remember { mutableStateOf(initial?.platform ?: "") }
    var platformMenu by remember { mutableStateOf(false) }
    // Season and episode are held as text so the fields can be left empty while editing.
    var season by remember { mutableStateOf(initial?.season?.toString() ?: "") }
    var episode by remember { mutableStateOf(initial?.episode?.toString() ?: "") }
    var status by remember { mutableStateOf(initial?.status ?: "watching") }
    var progress by remember { mutableStateOf(initial?.progress ?: "") }
    var newDay by remember { mutableStateOf(initial?.newDay ?: "") }
    // Specifik dato for næste afsnit; gemmes kun for serier.
    var newDate by remember { mutableStateOf(Dates.parse(initial?.newDate)) }
    var notes by remember { mutableStateOf(initial?.notes ?: "") }
    var memberIds by remember { mutableStateOf(initial?.memberIds ?: emptyList<Int>()) }
    // Any type other than "film", including an unexpected stored value, is treated as a series.
    val isFilm = type == "film"

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Tilføj serie / film" else "Rediger serie / film") },
        text = {
            Column(
                Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(selected = type == "serie", onClick = { type = "serie" }, label = { Text("Serie") })
                    FilterChip(selected = type == "film", onClick = { type = "film" }, label = { Text("Film") })
                }
                AppTextField(name, { name = it }, label = { Text("Navn") }, singleLine = true)
                Box {
                    AppTextField(
                        platform, { platform = it }, label = { Text("Hvor") },
                        placeholder = { Text("Tilføj eller vælg") }, singleLine = true,
                        trailingIcon = {
                            IconButton(onClick = { platformMenu = true }) {
                                Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
                            }
                        },
                    )
                    // Choosing an entry overwrites the typed text. Free text not in platforms is
                    // still saved as typed, after trimming.
                    DropdownMenu(expanded = platformMenu, onDismissRequest = { platformMenu = false }) {
                        platforms.forEach { p ->
                            DropdownMenuItem(
                                text = { Text(p) },
                                onClick = { platform = p; platformMenu = false },
                            )
                        }
                    }
                }
                if (isFilm) {
                    AppTextField(
                        progress, { progress = it },
                        label = { Text("Du er fremme ved") },
                        placeholder = { Text("fx 1:24") },
                        singleLine = true,
                    )
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only digits are kept, at most 3 for season and 4 for episode, so
                        // toIntOrNull on save always fits an Int. On save, empty text becomes
                        // season 1 or episode 0.
                        AppTextField(season, { season = it.filter(Char::isDigit).take(3) },
                            Modifier.weight(1f), label = { Text("Sæson") }, singleLine = true)
                        AppTextField(episode, { episode = it.filter(Char::isDigit).take(4) },
                            Modifier.weight(1f), label = { Text("Afsnit set") }, singleLine = true)
                    }
                }
                Text("Status", style = MaterialTheme.typography.labelMedium)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    listOf("watching" to "Ser", "onhold" to "På pause", "done" to "Færdig")
                        .forEach { (code, label) ->
                            FilterChip(selected = status == code, onClick = { status = code },
                                label = { Text(label) })
                        }
                }
                // Hvilken dag/dato næste afsnit kommer ud – serier; film bruger kontrollen
                // "Du er fremme ved"
                // ovenfor.
                if (!isFilm) {
                    Text("Nyt afsnit hvilken dag", style = MaterialTheme.typography.labelMedium)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A blank newDay, including the "" default for a new show, selects
                        // "Ingen". Selecting it stores "".
                        FilterChip(
                            selected = newDay.isBlank(), onClick = { newDay = "" },
                            label = { Text("Ingen") },
                        )
                        ShowDayChoices.forEach { day ->
                            FilterChip(
                                selected = newDay == day, onClick = { newDay = day },
                                label = { Text(day) },
                            )
                        }
                        // "Ukendt" is stored as a literal string alongside the weekday names, so
                        // readers of newDay must expect it as well as blank.
                        FilterChip(
                            selected = newDay == "Ukendt", onClick = { newDay = "Ukendt" },
                            label = { Text("Ukendt") },
                        )
                    }
                    // Specifik dato, fx når serien holder pause.
                    DateField(
                        "Eller specifik dato (fx pause)", newDate, { newDate = it },
                    )
                    // The clear button appears only while a date is set. Clearing it saves no date
                    // for the series.
                    if (newDate != null) {
                        TextButton(onClick = { newDate = null }) { Text("Fjern datoen") }
                    }
                }
                Text("Ser med (hvem følger med)", style = MaterialTheme.typography.labelMedium)
                androidx.compose.foundation.layout.FlowRow(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    members.forEach { m ->
                        val on = m.id in memberIds
                        // An id is added only when absent and removed only when present, so
                        // toggling never adds a duplicate.
                        FilterChip(
                            selected = on,
                            onClick = {
                                memberIds = if (on) memberIds - m.id else memberIds + m.id
                            },
                            label = { Text(m.name) },
                        )
                    }
                }
                AppTextField(notes, { notes = it }, label = { Text("Noter") },
                    minLines = 2, maxLines = 4)
                // Ventende afsnit og knap til at gå videre, kun for serier der følges aktivt.
                if (initial != null && !isFilm && status == "watching" && onNext != null) {
                    // Pending air dates come from the saved show in initial, not from the fields
                    // being edited, so unsaved changes to episode or date do not change this
                    // notice until saved. Two or more shows the count, one says a new episode is
                    // ready, and zero shows nothing.
                    val pending = showPendingAirDates(initial, Dates.today())
                    val notice = when {
                        pending.size >= 2 -> "Mangler at se ${pending.size} afsnit"
                        pending.size == 1 -> "Nyt afsnit klar"
                        else -> null
                    }
                    if (notice != null) {
                        Text(notice, color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // onNext runs before the dialog closes. Any unsaved edits in the form are not
                    // passed to onNext and are lost when it closes.
                    OutlinedButton(onClick = {
                        onNext(); onDismiss()
                    }, modifier = Modifier.fillMaxWidth()) {
                        Text("Jeg har set til næste afsnit")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = {
                onSave(ShowForm(
                    name.trim(), type, platform.trim(),
                    if (isFilm) 1 else (season.toIntOrNull() ?: 1).coerceAtLeast(1),
                    if (isFilm) 0 else (episode.toIntOrNull() ?: 0).coerceAtLeast(0),
                    status, if (isFilm) progress.trim() else null,
                    if (isFilm) null else newDay.trim(),
                    // Datoen gælder kun serier.
                    if (isFilm) null else newDate?.let(Dates::iso),
                    memberIds,
                    notes.trim(),
                ))
            }) { Text("Gem") }
        },
        dismissButton = {
            Row {
                // Slet shows only when onDelete is given, which happens when editing. This button
                // does not call onDismiss itself.
                if (onDelete != null) TextButton(onClick = onDelete) { Text("Slet") }
                TextButton(onClick = onDismiss) { Text("Annuller") }
            }
        },
    )
}
