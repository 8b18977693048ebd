package dk.welrodor.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Show
import dk.welrodor.app.ui.ConfirmDeleteDialog
import dk.welrodor.app.util.Dates

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ShowsScreen(
    vm: AppViewModel,
    pageId: Int? = null,
    title: String = "Film & serier",
    onBack: () -> Unit = {}
) {
    // Collection pauses while the screen is below STARTED, so state only updates while the screen
    // is visible.
    val state by vm.state.collectAsStateWithLifecycle()
    val today = Dates.today()

    var dialog by remember { mutableStateOf<Show?>(null) }
    var removeFor by remember { mutableStateOf<Show?>(null) }
    var showForm by remember { mutableStateOf<Show?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }

    // Persisterede filtre/grupperinger pr. bruger + side (pageId) samt visningen —
    // hver side holder sine egne filtre uafhængigt af de andre, og når visningen huskes, overlever de at man lukker appen.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("welrodor_shows", android.content.Context.MODE_PRIVATE) }
    // Keys are per user and per page, e.g. "filter_7_3" for user 7 on page 3, or "filter_7_all"
    // without a page. With no user, uid 0 is used.
    val scope = pageId?.toString() ?: "all"
    val uid = state.user?.id ?: 0
    val kFilter = "filter_${uid}_$scope"
    val kRemember = "remember_${uid}_$scope"
    val kCollapsed = "collapsed_${uid}_$scope"

    var statusFilter by remember { mutableStateOf("watching") }
    var search by remember { mutableStateOf("") }
    var rememberView by remember { mutableStateOf(prefs.getBoolean(kRemember, false)) }
    // A stored filter is read only when remembering is on. Splitting an empty string yields "",
    // which toIntOrNull drops, so it becomes an empty set.
    var memberFilter by remember { mutableStateOf<Set<Int>>(if (prefs.getBoolean(kRemember, false)) prefs.getString(kFilter, "").orEmpty().split(",").mapNotNull { it.toIntOrNull() }.toSet() else emptySet()) }
    // Per-gruppering sammenklappede grupper; null = tom/første-ikke-rørt → klappet sammen.
    var collapsedPlatforms by remember { mutableStateOf<Set<String>?>(if (prefs.getBoolean(kRemember, false) && prefs.contains(kCollapsed)) prefs.getString(kCollapsed, "").orEmpty().split(",").filter { it.isNotBlank() }.toSet() else null) }

    // Gemmer valgene, så de huskes når man åbner appen igen
    LaunchedEffect(rememberView, memberFilter, collapsedPlatforms) {
        // Saves on every change to the three keys. The collapsed set is written only when
        // non-null, so an untouched state reloads as null.
        if (rememberView) {
            prefs.edit()
                .putBoolean(kRemember, true)
                .putString(kFilter, memberFilter.joinToString(","))
                .apply { collapsedPlatforms?.let { putString(kCollapsed, it.joinToString(",")) } }
                .apply()
        } else {
            // Turning remembering off deletes the saved filter and collapsed groups, not just the
            // flag.
            prefs.edit().putBoolean(kRemember, false).remove(kFilter).remove(kCollapsed).apply()
        }
    }

    // A null pageId shows shows from all pages.
    val pageShows = state.shows.filter { pageId == null || it.pageId == pageId }
    // Antal pr. statusfane; "paused" tælles med under "onhold"
    val counts = mapOf(
        "watching" to pageShows.count { it.status == "watching" },
        "onhold" to pageShows.count { it.status == "onhold" || it.status == "paused" },
        "done" to pageShows.count { it.status == "done" }
    )
    // A blank search passes everything. Otherwise name or platform must match, ignoring case.
    val visible = pageShows
        .filter { statusMatches(it.status, statusFilter) }
        .filter { search.isBlank() || it.name.contains(search, ignoreCase = true) || (it.platform ?: "").contains(search, ignoreCase = true) }
        .filter { memberFilterPass(it, memberFilter) }
        .sortedBy { it.name.lowercase() }
    // Serier med ventende udsendelser, flest først
    val airing = visible.map { it to showPendingAirDates(it, today) }
        .filter { it.second.isNotEmpty() }
        .sortedWith(compareByDescending<Pair<Show, List<*>>> { it.second.size }.thenBy { it.first.name.lowercase() })
    // Grupperet pr. platform; "Uden platform" sorteres sidst
    val grouped = visible.groupBy { (it.platform?.trim() ?: "").ifBlank { "Uden platform" } }
        .toList()
        .sortedBy { (name, _) -> if (name == "Uden platform") "zzzz" else name.lowercase() }
    // Null means every current platform group starts collapsed, including groups that appear
    // later.
    val collapsed = collapsedPlatforms ?: grouped.map { it.first }.toSet()

    Scaffold(
        topBar = { },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { }

    // "Rediger" closes this dialog and opens the edit form for the same show.
    dialog?.let { s -> AlertDialog(onDismissRequest = { dialog = null }, confirmButton = { TextButton(onClick = { dialog = null }) { Text("OK") } }, dismissButton = { TextButton(onClick = { dialog = null; showForm = s }) { Text("Rediger") } }, title = { Text(s.name) }, text = { }) }

    removeFor?.let { s ->
        ConfirmDeleteDialog(
            title = "Slet serie/film?",
            text = "\"${s.name}\" slettes permanent.",
            onConfirm = { vm.repo.delete("shows", s.id); removeFor = null },
            onDismiss = { removeFor = null }
        )
    }

    // Copied to a local val so the null check smart-casts inside the lambdas below.
    val editing = showForm
    if (showAdd || editing != null) {
        // Default platforms come first, then any others already in use, each once.
        ShowDialog(
            show = editing, pageId = pageId, members = state.members,
            platforms = (ShowPlatforms + state.shows.mapNotNull { it.platform }).distinct(),
            onDismiss = { showAdd = false; showForm = null },
            onWatch = if (editing != null && editing.type != "film" && editing.status == "watching") {
                { vm.markEpisodeWatched(editing, Dates.iso(today)) }
            } else null,
            onChange = { fields -> vm.toast(if (editing == null) "Tilføjet ✓" else "Opdateret ✓"); showAdd = false; showForm = null },
            onDelete = editing?.let { s -> { removeFor = s; showForm = null } }
        )
    }
}
