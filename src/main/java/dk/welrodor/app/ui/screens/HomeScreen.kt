package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Event
import dk.welrodor.app.data.Page
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.PictogramIcon
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.ui.categoryColor
import dk.welrodor.app.ui.pageIcon
import dk.welrodor.app.ui.pageTypeLabel
import dk.welrodor.app.util.Dates
import java.time.LocalDate
import java.time.LocalTime

/**
 * Forsiden: hilsen, dagens og de kommende 7 dages aftaler, familiens sider og lister.
 * Tryk på en aftale viser den, med vej videre til kalenderen.
 */
@Composable
fun HomeScreen(
    model: AppViewModel,
    onOpenList: (Int) -> Unit,
    onOpenPage: (Page) -> Unit,
    onOpenCalendarEvent: (Event) -> Unit,
    onSettings: () -> Unit,
) {
    val stateDelegate = model.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    val viewing = remember { mutableStateOf<Event?>(null) }
    val today = Dates.today()
    val todayEvents = eventsFor(stateDelegate, null, today)
    val upcoming = (1L..7L).flatMap { n -> today.plusDays(n).let { d -> eventsFor(stateDelegate, null, d).map { d to it } } }
    val pages = state.pages.filter { state.canView(it.id) }.sortedBy { it.sortOrder }
    val lists = state.lists.filter { state.canView(it.pageId) }.sortedBy { it.sortOrder }

    Scaffold(
        topBar = { WelrodorTopBar("Hjem") { TopBarActions(model, onSettings)(this) } },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { GreetingItem(today, stateDelegate)(this) }
            item { HomeSection("I dag") }
            item { EventsCard(todayEvents, stateDelegate, viewing)(this) }
            if (upcoming.isNotEmpty()) {
                item { HomeSection("Kommende") }
                item {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                        UpcomingColumn(upcoming, stateDelegate, viewing)(this)
                    }
                }
            }
            if (pages.isNotEmpty()) item { HomeSection("Sider") }
            items(pages, key = { "side-${it.id}" }) { page ->
                ListItem(
                    headlineContent = { Text(page.name) },
                    supportingContent = { Text(pageTypeLabel(page.type)) },
                    leadingContent = { Text(pageIcon(page), fontSize = 22.sp) },
                    trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                    modifier = Modifier.clip(MaterialTheme.shapes.medium).clickable { onOpenPage(page) },
                )
            }
            if (lists.isNotEmpty()) item { HomeSection("Lister") }
            items(lists, key = { "liste-${it.id}" }) { list ->
                val open = state.items.count { it.listId == list.id && !it.checked }
                ListItem(
                    headlineContent = { Text(list.name) },
                    supportingContent = { Text(if (open == 0) "Ingen åbne varer" else "$open åbne") },
                    leadingContent = { Text("🛒", fontSize = 22.sp) },
                    trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                    modifier = Modifier.clip(MaterialTheme.shapes.medium).clickable { onOpenList(list.id) },
                )
            }
        }
    }

    viewing.value?.let { e ->
        EventViewDialog(
            event = e,
            state = state,
            onDismiss = { viewing.value = null },
            onOpenCalendar = { viewing.value = null; onOpenCalendarEvent(e) },
        )
    }
}

@Composable
private fun HomeSection(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
}

/** "God morgen, Navn" og dagens dato. */
@Composable
internal fun Greeting(state: UiState, today: LocalDate) {
    val hour = LocalTime.now().hour
    val hello = when {
        hour < 10 -> "God morgen"
        hour < 12 -> "God formiddag"
        hour < 18 -> "God eftermiddag"
        else -> "God aften"
    }
    val name = state.memberName(state.user?.memberId).ifBlank { state.user?.username.orEmpty() }
    Column(Modifier.padding(top = 8.dp)) {
        Text(
            if (name.isBlank()) hello else "$hello, $name",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            Dates.formatLong(today).replaceFirstChar { it.uppercase() },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** En aftale som række: kategoriprik, piktogram, titel og tid/deltagere (eller den givne [meta]). */
@Composable
internal fun EventRow(event: Event, state: UiState, onClick: () -> Unit, meta: String = Dates.timeLabel(event.time, event.endTime)) {
    val names = event.memberIds.orEmpty().mapNotNull { state.member(it)?.name }.joinToString(", ")
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier.size(10.dp).clip(CircleShape)
                .background(categoryColor(state, event.category) ?: MaterialTheme.colorScheme.primary),
        )
        PictogramIcon(event.icon)
        Column(Modifier.weight(1f)) {
            Text(event.title, style = MaterialTheme.typography.bodyLarge)
            Text(
                listOfNotNull(meta, names.ifBlank { null }).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** En kommende aftale: som EventRow, med dagen foran tiden. */
@Composable
internal fun UpcomingRow(date: LocalDate, event: Event, state: UiState, onClick: () -> Unit) {
    EventRow(
        event, state, onClick,
        "${Dates.relative(date).replaceFirstChar { it.uppercase() }} · ${Dates.timeLabel(event.time, event.endTime)}",
    )
}
