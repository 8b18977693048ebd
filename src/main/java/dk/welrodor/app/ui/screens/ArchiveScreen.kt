package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.ArchiveEntry
import dk.welrodor.app.ui.ConfirmDeleteDialog
import dk.welrodor.app.ui.EmptyState
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.util.Dates
import java.time.Instant
import java.time.ZoneId

/** Afsluttede lister og opgaver, nyeste først. */
@Composable
fun ArchiveScreen(vm: AppViewModel, title: String, onSettings: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    var deleteTarget by remember { mutableStateOf<ArchiveEntry?>(null) }
    val entries = state.archive.sortedByDescending { it.completedAt ?: 0L }

    Scaffold(
        topBar = {
            WelrodorTopBar(title) {
                IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Indstillinger") }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (entries.isEmpty()) {
                item { EmptyState(Icons.Default.Inventory2, "Arkivet er tomt", "Afsluttede lister og opgaver gemmes her.") }
            }
            items(entries, key = { it.id }) { entry -> ArchiveCard(entry) { deleteTarget = entry } }
        }
    }

    deleteTarget?.let { entry ->
        ConfirmDeleteDialog(
            title = "Slet fra arkivet?",
            text = "\"${entry.name}\" slettes fra arkivet.",
            onConfirm = { vm.repo.delete("archive", entry.id); deleteTarget = null },
            onDismiss = { deleteTarget = null },
        )
    }
}

@Composable
private fun ArchiveCard(entry: ArchiveEntry, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(entry.name, style = MaterialTheme.typography.titleMedium)
                    // completedAt is in seconds since the epoch.
                    val date = entry.completedAt?.let { Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalDate() }
                    Text(
                        listOfNotNull(
                            when (entry.kind) { "list" -> "Liste"; "todo" -> "Opgave"; else -> null },
                            date?.let { "afsluttet ${Dates.format(it)} ${it.year}" },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Slet", tint = MaterialTheme.colorScheme.error) }
            }
            entry.items.orEmpty().forEach { item ->
                val details = buildString {
                    if (item.amount != null) append("${formatAmount(item.amount)} ${item.unit ?: ""} ")
                    else if (!item.unit.isNullOrBlank()) append("${item.unit} ")
                    if (item.price != null) append("· ${formatMoney(item.price)} kr.")
                }.trim()
                Text(
                    (if (item.checked) "✓ " else "○ ") + item.text + if (details.isNotEmpty()) "  ($details)" else "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (item.checked) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
