/*
 * Lists the family's holiday periods and lets the user add, edit or delete them through dialogs.
 * FeriePane keeps three state values: showDialog opens an empty add dialog, editingPeriod opens
 * the same dialog for an existing row, and deletingPeriod holds the period waiting for delete
 * confirmation. FerieDialog keeps its own draft fields and returns plain values through onSave.
 * FeriePane then writes them to the "ferie_periods" table through model.repo.save, with a null id
 * when adding. A period marked as a template is saved with null start and end dates.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.FeriePeriod
import dk.welrodor.app.data.Member
import dk.welrodor.app.data.UiState
import dk.welrodor.app.data.rec
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.ConfirmDeleteDialog
import dk.welrodor.app.ui.DateField
import dk.welrodor.app.util.Dates
import java.time.LocalDate
import java.util.Locale

@Composable
fun FeriePane(model: AppViewModel, state: UiState) {
    var showDialog by remember { mutableStateOf(false) }
    var editingPeriod by remember { mutableStateOf<FeriePeriod?>(null) }
    var deletingPeriod by remember { mutableStateOf<FeriePeriod?>(null) }
    // Non-template periods come first because false sorts before true. Next comes the ISO
    // start-date string, which compares in date order; a null start is replaced by the
    // "9999-12-31" sentinel so undated rows go last. Ties are broken by the lowercased name.
    val rows = state.tables.feriePeriods.sortedWith(
        compareBy({ it.isTemplate }, { it.startDate ?: "9999-12-31" }, { it.name.lowercase(Locale.ROOT) })
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { SectionLabel("Ferie") }
        // Keying rows by id keeps each row's identity stable when the sorted order changes after a
        // save.
        items(rows, key = { it.id }) { row ->
            ListRow(
                title = row.name,
                subtitle = feriePeriodLabel(row),
                onClick = { editingPeriod = row }
            )
        }
        item {
            AddPill(
                text = "Tilføj ferie",
                onClick = { showDialog = true }
            )
        }
    }

    // One dialog serves both adding and editing. It stays open while either flag is set, and
    // onDismiss clears both.
    if (showDialog || editingPeriod != null) {
        // The period is copied into a local val because a delegated var can't be smart-cast. The
        // save and delete lambdas also need the period the dialog was opened with, not whatever
        // editingPeriod holds later.
        val period = editingPeriod
        FerieDialog(
            initial = period,
            members = state.members,
            onDismiss = { showDialog = false; editingPeriod = null },
            onSave = { name, startDate, endDate, memberIds, isTemplate ->
                model.repo.save("ferie_periods", rec(
                    "id" to period?.id,
                    "name" to name,
                    "startDate" to startDate,
                    "endDate" to endDate,
                    "memberIds" to memberIds,
                    "isTemplate" to isTemplate
                ))
                showDialog = false; editingPeriod = null
            },
            onDelete = period?.let {
                {
                    // Only present while editing, since onDelete is null for a new period. The
                    // delete waits for the confirmation below.
                    deletingPeriod = it
                    editingPeriod = null
                }
            }
        )
    }

    // The confirmation stays visible as long as deletingPeriod is non-null, and dismissing it
    // clears that value.
    deletingPeriod?.let { period ->
        ConfirmDeleteDialog(
            title = "Slet ferie?",
            text = "\"${period.name}\" fjernes. Skemapunkterne i perioden slettes ikke, men vises ikke længere.",
            onConfirm = { model.repo.delete("ferie_periods", period.id) },
            onDismiss = { deletingPeriod = null }
        )
    }
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. The draft fields are seeded from initial only
 * once, through remember. The Gem button is enabled only for a non-blank name and, unless the
 * period is a template, only when the start is not after the end. For example, start equal to end
 * is allowed, but a start one day after the end disables saving.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FerieDialog(
    initial: FeriePeriod?,
    members: List<Member>,
    onDismiss: () -> Unit,
    onSave: (name: String, startDate: String?, endDate: String?, memberIds: List<Int>, isTemplate: Int) -> Unit,
    onDelete: (() -> Unit)?
) {
    // The name is trimmed when saved, so surrounding spaces are never stored.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // When Dates.parse gives null for the start or end, the draft uses today. A new period
    // therefore opens as a one-day range on today.
    var startDate by remember { mutableStateOf(Dates.parse(initial?.startDate) ?: Dates.today()) }
    var endDate by remember { mutableStateOf(Dates.parse(initial?.endDate) ?: Dates.today()) }
    var memberIds by remember { mutableStateOf(initial?.memberIds ?: emptyList()) }
    // The record stores isTemplate as an Int. Here it becomes a Boolean, and onSave turns it back
    // into 1 or 0.
    var isTemplate by remember { mutableStateOf(initial?.isTemplate == 1) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Tilføj ferie" else "Rediger ferie") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Navn") },
                    singleLine = true
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Generelt ferieskema", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "Bruges som skabelon og vises ikke som en periode.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Switch(checked = isTemplate, onCheckedChange = { isTemplate = it })
                }
                // Turning on the template switch only hides the dates and the member chips. The
                // draft dates are kept but saved as null, while memberIds is still saved as it
                // stands.
                if (!isTemplate) {
                    DateField(
                        label = "Start",
                        date = startDate,
                        onDateChange = { startDate = it ?: startDate }
                    )
                    DateField(
                        label = "Slut",
                        date = endDate,
                        onDateChange = { endDate = it ?: endDate }
                    )
                    Text("Hvem er påvirket?", style = MaterialTheme.typography.labelMedium)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        members.forEach { member ->
                            val selected = member.id in memberIds
                            FilterChip(
                                selected = selected,
                                onClick = { memberIds = if (selected) memberIds - member.id else memberIds + member.id },
                                label = { Text(member.name) }
                            )
                        }
                    }
                    // The empty string keeps this line's space in the layout even when members are
                    // selected.
                    Text(
                        if (memberIds.isEmpty()) "Ingen valgt = hele familien" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && (isTemplate || !startDate.isAfter(endDate)),
                onClick = {
                    onSave(
                        name.trim(),
                        if (isTemplate) null else startDate.toString(),
                        if (isTemplate) null else endDate.toString(),
                        memberIds,
                        if (isTemplate) 1 else 0
                    )
                }
            ) { Text("Gem") }
        },
        dismissButton = {
            Row {
                // The Slet button appears only in edit mode, because FeriePane passes a null
                // onDelete for a new period.
                if (onDelete != null) TextButton(onClick = onDelete) {
                    Text("Slet", color = MaterialTheme.colorScheme.error)
                }
                TextButton(onClick = onDismiss) { Text("Annuller") }
            }
        }
    )
}
