package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.rec
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.EmptyState
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.util.Dates
import dk.welrodor.app.util.Recurrence

private val listRepeatOptions = listOf("none", "daily", "weekly", "monthly")

/** Sidens lister med antal varer; + opretter en ny liste. */
@Composable
fun ListsScreen(vm: AppViewModel, pageId: Int, title: String, onOpenList: (Int) -> Unit, onSettings: () -> Unit) {
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    var showAdd by remember { mutableStateOf(false) }

    val lists = state.lists.filter { it.pageId == pageId }.sortedWith(compareBy({ it.sortOrder }, { it.id }))
    val rowContent = ListsScreenItemContent(lists, { onOpenList(it.id) }, uiState)

    Scaffold(
        topBar = {
            WelrodorTopBar(title) {
                if (state.canEdit(pageId)) IconButton(onClick = { showAdd = true }) { Icon(Icons.Default.Add, "Ny liste") }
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
            if (lists.isEmpty()) {
                item { EmptyState(Icons.AutoMirrored.Filled.ListAlt, "Ingen lister endnu", "Tryk på + for at oprette en liste.") }
            }
            items(lists.size, key = { lists[it].id }) { index -> rowContent.invoke(this, index) }
        }
    }

    if (showAdd) {
        NewListDialog(
            onDismiss = { showAdd = false },
            onSave = { name, repeat ->
                vm.repo.save("lists", rec("name" to name, "pageId" to pageId, "repeat" to repeat))
                showAdd = false
            },
        )
    }
}

/** One list on the lists page: name, how many items are left, repeat and next date. */
@Composable
fun ListCard(name: String, total: Int, open: Int, repeat: String, nextDate: String?, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (total == 0) "Ingen varer" else "$open af $total tilbage",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                val next = Dates.parse(nextDate)
                if (repeat != "none" || next != null) {
                    Text(
                        listOfNotNull(
                            if (repeat != "none") Recurrence.describe(repeat, null) else null,
                            next?.let { "næste ${Dates.format(it)}" },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NewListDialog(onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("none") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(name.trim(), repeat) }, enabled = name.isNotBlank()) { Text("Gem") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuller") } },
        title = { Text("Ny liste") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextField(name, { name = it }, label = { Text("Navn") }, singleLine = true)
                Text("Gentagelse", style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listRepeatOptions.forEach { r ->
                        FilterChip(selected = repeat == r, onClick = { repeat = r }, label = { Text(if (r == "none") "Ingen" else Recurrence.describe(r, null)) })
                    }
                }
            }
        },
    )
}
