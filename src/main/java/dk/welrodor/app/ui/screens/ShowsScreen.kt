/*
 * Lists a page's series and films, filters and groups them by platform, works out which episodes
 * have aired but not been acknowledged, and edits shows through a form dialog. The air-date logic
 * runs from showWeekdayIndex through showLatestAirDate into showPendingAirDates. Its result drives
 * the new-episode card, the details text, the episode-advance helpers and the lastAcked value
 * written on save. The main ShowsScreen keeps its filter, collapse and dialog state in remembered
 * locals and persists part of it to SharedPreferences per user and page. It hands that state to
 * child composables wrapped in DelegatedState. Every write goes through repo.save or repo.delete
 * on the "shows" collection.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Member
import dk.welrodor.app.data.Show
import dk.welrodor.app.data.UiState
import dk.welrodor.app.data.rec
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.ConfirmDeleteDialog
import dk.welrodor.app.ui.DateField
import dk.welrodor.app.ui.TopBarAction
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.ui.parseColor
import dk.welrodor.app.util.Dates
import java.time.LocalDate
import java.time.ZoneId

/**
 * Choices for the form's platform dropdown. The main screen appends every platform already used by
 * a show and removes duplicates, while the single-argument screen offers only this list.
 */
private val ShowPlatforms = listOf(
    "Netflix", "Disney+", "Max", "HBO Max", "TV 2 Play", "DRTV", "Viaplay", "TV3 Play",
    "Pluto TV", "Prime Video", "Amazon Prime Video", "Apple TV+", "Paramount+", "Discovery+",
    "SF Anytime", "Blockbuster", "TV4 Play", "C More", "Rakuten TV", "MUBI", "YouTube",
    "Crunchyroll", "DVD/Blu-ray", "Anden"
)

/**
 * Brand colour per platform name. Lookup is exact and case-sensitive after trimming, so "netflix"
 * misses. The map also holds aliases such as "Disney Plus" and "HBO" that the dropdown never
 * offers, so some typed-in names can still match.
 */
private val ShowPlatformColors = mapOf(
    "Netflix" to "#e50914", "Disney+" to "#113ccf", "Disney Plus" to "#113ccf",
    "HBO Max" to "#991eeb", "Max" to "#991eeb", "DRTV" to "#e5262e", "TV3 Play" to "#e6007e",
    "Pluto TV" to "#ffcc00", "Prime Video" to "#00a8e1", "Discovery+" to "#00b4e6",
    "SF Anytime" to "#e4002b", "Blockbuster" to "#0047ba", "TV4 Play" to "#ff6600",
    "C More" to "#ff0000", "Rakuten TV" to "#bf0000", "MUBI" to "#0c1b33", "HBO" to "#991eeb",
    "Amazon Prime Video" to "#00a8e1", "TV 2 Play" to "#c5442d", "Viaplay" to "#ee3124",
    "YouTube" to "#ff0000", "Apple TV+" to "#aeb4c0", "Paramount+" to "#0064ff",
    "Crunchyroll" to "#f47521", "DVD/Blu-ray" to "#64748b", "Anden" to "#6b7280"
)

/**
 * Lowercase weekday names mapped to 0..6, with Sunday as 0. showLatestAirDate and nextDate do
 * arithmetic against Dates.weekdayIndex, so both numberings must agree for the result to land on
 * the right date.
 */
private val ShowWeekdays = mapOf(
    "søndag" to 0,
    "mandag" to 1,
    "tirsdag" to 2,
    "onsdag" to 3,
    "torsdag" to 4,
    "fredag" to 5,
    "lørdag" to 6
)

/** Ugedagene man kan vælge, når et nyt afsnit kommer ud. */
private val ShowDayChoices = listOf(
    "Mandag",
    "Tirsdag",
    "Onsdag",
    "Torsdag",
    "Fredag",
    "Lørdag",
    "Søndag"
)

/**
 * A platform absent from the map gives a null lookup, which is handed to parseColor together with
 * the fixed fallback colour. A null platform is first turned into an empty key, which has no
 * entry.
 */
internal fun showPlatformColor(platform: String?): Color =
    parseColor(ShowPlatformColors[platform?.trim().orEmpty()], Color(0xFF64748B))

/**
 * Maps stored status codes to Danish labels. "paused" is treated as an alias of "onhold", and null
 * or any unrecognised code reads as "Ser".
 */
internal fun showStatusLabel(status: String?): String = when (status) {
    "done" -> "Færdig"
    "onhold", "paused" -> "På pause"
    else -> "Ser"
}

/**
 * Trims and lowercases the input so capitalised form choices such as "Mandag" match the map.
 * "Ukendt", a blank value or null all give null, meaning there is no weekly schedule.
 */
private fun showWeekdayIndex(newDay: String?): Int? =
    newDay?.trim()?.lowercase()?.let { ShowWeekdays[it] }

/**
 * Returns the most recent date, on or before today, when an episode aired, or null when none can
 * be worked out.
 */
private fun showLatestAirDate(show: Show, today: LocalDate): LocalDate? {
    if (show.type == "film") return null
    // A fixed newDate wins over newDay. A past or current date is returned as is, and a future
    // date returns null at once without falling back to the weekday.
    Dates.parse(show.newDate)?.let { date ->
        return date.takeUnless { it.isAfter(today) }
    }
    // Otherwise steps back to the latest occurrence of the weekday, counting today.
    val targetDay = showWeekdayIndex(show.newDay) ?: return null
    val todayDay = Dates.weekdayIndex(today)
    // Adding 7 before the modulo keeps the result in 0..6 when the target index is higher. With
    // today at 1 and target 5, (1 - 5 + 7) % 7 = 3 days back. With today at 3 and target 3 the
    // result is 0, so today itself counts.
    val daysBack = (todayDay - targetDay + 7) % 7
    return today.minusDays(daysBack.toLong())
}

/**
 * Lists aired but unacknowledged dates, oldest first. The list is empty for films, for any status
 * other than "watching", and when nothing has aired yet.
 */
private fun showPendingAirDates(show: Show, today: LocalDate): List<LocalDate> {
    if (show.type == "film" || show.status != "watching") return emptyList()
    val latest = showLatestAirDate(show, today) ?: return emptyList()
    val lastAcked = Dates.parse(show.lastAcked)
    // A lastAcked on or after the latest air date means every aired episode is already seen.
    if (lastAcked != null && !lastAcked.isBefore(latest)) return emptyList()
    // Without a weekly schedule to walk, or without an acknowledgement to stop at, at most one
    // pending date is reported. A fresh weekly series therefore shows one date, not a backlog.
    if (Dates.parse(show.newDate) != null || showWeekdayIndex(show.newDay) == null || lastAcked == null) {
        return listOf(latest)
    }

    // Walks back one week at a time from the latest date while it is still after lastAcked,
    // inserting at the front so the list stays ascending. For example, latest on the 15th and
    // lastAcked on the 1st gives [8th, 15th]; the 1st itself is excluded. The 520-step cap stops
    // the walk after 520 weeks, however old lastAcked is.
    val out = ArrayList<LocalDate>()
    var cursor: LocalDate? = latest
    var safety = 0
    while (cursor != null && cursor.isAfter(lastAcked) && safety < 520) {
        out.add(0, cursor)
        cursor = cursor.minusWeeks(1)
        safety++
    }
    return out
}

/**
 * Builds the status line for the details dialog. Two or more pending dates give a backlog count
 * and one gives that date. Otherwise the fixed date is shown, even when it lies in the future.
 */
private fun nextAirText(show: Show, today: LocalDate): String {
    val pending = showPendingAirDates(show, today)
    if (pending.size >= 2) return "Mangler at se ${pending.size} afsnit"
    if (pending.size == 1) return "Nyt afsnit: ${Dates.format(pending.first())}"

    Dates.parse(show.newDate)?.let { return "Nyt afsnit: ${Dates.format(it)}" }
    // Falls back to the raw weekday text, so "Ukendt" appears verbatim. The empty result tells
    // ShowDetails to skip the line.
    if (!show.newDay.isNullOrBlank()) return "Nyt afsnit: ${show.newDay}"
    return ""
}

/**
 * With no members selected, every show passes. One selected member matches only shows followed by
 * that member alone. Two or more selected members match shows that include all of them, with extra
 * members allowed. For example, selection {2} rejects a show with [2, 5], while {2, 5} accepts [2,
 * 5, 7].
 */
private fun memberFilterPass(show: Show, selected: Set<Int>): Boolean {
    if (selected.isEmpty()) return true
    val ids = show.memberIds.orEmpty()
    return if (selected.size == 1) {
        ids.size == 1 && ids.first() == selected.first()
    } else {
        selected.all { it in ids }
    }
}

/**
 * The "onhold" tab also accepts "paused". Any tab value other than the three named ones shows
 * every status.
 */
private fun statusMatches(status: String?, tab: String): Boolean = when (tab) {
    "watching" -> status == "watching"
    "done" -> status == "done"
    "onhold" -> status == "onhold" || status == "paused"
    else -> true
}

/**
 * Small rounded status label. Its colours follow the same three cases as showStatusLabel, so null
 * and unknown codes get the watching look.
 */
@Composable
private fun showStatusPill(status: String?) {
    val bg = when (status) {
        "done" -> MaterialTheme.colorScheme.surfaceVariant
        "onhold", "paused" -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.16f)
        else -> MaterialTheme.colorScheme.secondaryContainer
    }
    val fg = when (status) {
        "done" -> MaterialTheme.colorScheme.onSurfaceVariant
        "onhold", "paused" -> MaterialTheme.colorScheme.onSurface
        else -> MaterialTheme.colorScheme.onSecondaryContainer
    }
    Text(
        showStatusLabel(status),
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Main screen, limited to one page by pageId, or showing every page when pageId is null. Each
 * composition runs in order: select the page's shows, count per tab, filter and sort the visible
 * shows, derive the pending list and platform groups, and lay them out in one LazyColumn. The
 * dialogs are composed after the Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ShowsScreen(
    vm: AppViewModel,
    pageId: Int? = null,
    title: String = "Film & serier",
    onSettings: () -> Unit = {}
) {
    // Collected with lifecycle awareness, so every new state rebuilds the lists below.
    val state by vm.state.collectAsStateWithLifecycle()
    // Read on every recomposition, so pending dates move on with the calendar whenever the screen
    // recomposes.
    val today = Dates.today()

    // Dialog switches: viewing opens the read-only details, removeFor opens the delete
    // confirmation, and editingShow or showAdd opens the form.
    var viewing by remember { mutableStateOf<Show?>(null) }
    var removeFor by remember { mutableStateOf<Show?>(null) }
    var editingShow by remember { mutableStateOf<Show?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }

    // Persisterede filtre/grupperinger pr. bruger + side (pageId) samt visningen —
    // hver side holder sine egne filtre uafhængigt af de andre, og når visningen huskes, overlever de at man lukker appen.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Keys below combine the user id (0 while no user is known) with the page scope. For example,
    // user 7 on page 3 uses "filter_7_3", and without a page it is "filter_7_all".
    val prefs = remember { ctx.getSharedPreferences("welrodor_shows", android.content.Context.MODE_PRIVATE) }
    val scope = pageId?.toString() ?: "all"
    val uid = state.user?.id ?: 0
    val kFilter = "filter_${uid}_$scope"
    val kRemember = "remember_${uid}_$scope"
    val kCollapsed = "collapsed_${uid}_$scope"

    // The status tab and the search text are never persisted; they reset to "watching" and empty
    // each time the screen is entered.
    var statusFilter by remember { mutableStateOf("watching") }
    var search by remember { mutableStateOf("") }
    // These remembered initialisers read preferences only on first composition. If uid or scope
    // changes later, the keys move but these values are not reloaded.
    var rememberView by remember { mutableStateOf(prefs.getBoolean(kRemember, false)) }
    // The stored member filter is a comma-joined id list. Pieces that are not integers are
    // dropped, so a missing key yields an empty set.
    var memberFilter by remember { mutableStateOf<Set<Int>>(if (prefs.getBoolean(kRemember, false)) prefs.getString(kFilter, "").orEmpty().split(",").mapNotNull { it.toIntOrNull() }.toSet() else emptySet()) }
    // Per-gruppering sammenklappede grupper; null = tom/første-ikke-rørt → klappet sammen.
    var collapsedPlatforms by remember { mutableStateOf<Set<String>?>(if (prefs.getBoolean(kRemember, false) && prefs.contains(kCollapsed)) prefs.getString(kCollapsed, "").orEmpty().split(",").filter { it.isNotBlank() }.toSet() else null) }

    // Gemmer valgene, så de huskes når man åbner appen igen
    LaunchedEffect(rememberView, memberFilter, collapsedPlatforms) {
        // Runs on first composition and again whenever the remember flag, member filter or
        // collapsed set changes.
        if (rememberView) {
            // The inner .apply { } is Kotlin's scope function, which adds the collapsed set only
            // when it is non-null; the final .apply() is the editor's asynchronous write. A null
            // collapsedPlatforms leaves any earlier stored set in place.
            prefs.edit()
                .putBoolean(kRemember, true)
                .putString(kFilter, memberFilter.joinToString(","))
                .apply { collapsedPlatforms?.let { putString(kCollapsed, it.joinToString(",")) } }
                .apply()
        } else {
            // Turning remembering off erases the stored filter and collapsed groups along with the
            // flag. Switching it back on then stores the current in-memory values.
            prefs.edit().putBoolean(kRemember, false).remove(kFilter).remove(kCollapsed).apply()
        }
    }

    // The counts come from the page's shows before the status, search and member filters, so the
    // tab numbers show page totals.
    val pageShows = state.shows.filter { pageId == null || it.pageId == pageId }
    // Antal pr. statusfane; "paused" tælles med under "onhold"
    val counts = mapOf(
        "watching" to pageShows.count { it.status == "watching" },
        "onhold" to pageShows.count { it.status == "onhold" || it.status == "paused" },
        "done" to pageShows.count { it.status == "done" }
    )
    // Search matches name or platform, ignoring case. Sorting by lowercase name fixes the order
    // inside each platform group, because groupBy keeps encounter order.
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
    // Null means the user has never toggled a group, so every current group counts as collapsed.
    // The first toggle through collapsedState stores a concrete set, and from then on platforms
    // not in it start expanded.
    val collapsed = collapsedPlatforms ?: grouped.map { it.first }.toSet()

    // Switches the cards between normal display and season/episode correction; this setting is not
    // persisted.
    var editMode by remember { mutableStateOf(false) }
    // These wrappers let children read and write the local vars as MutableState. Rebuilding them
    // on each composition is harmless, because reads go through the underlying snapshot state.
    val searchState = DelegatedState({ search }, { search = it })
    val collapsedState = DelegatedState({ collapsed }, { collapsedPlatforms = it })
    Scaffold(
        topBar = {
            WelrodorTopBar(title) {
                TopBarAction("Tilføj") { showAdd = true }
                Box {
                    IconButton(onClick = { showMenu = true }) { Icon(Icons.Filled.MoreVert, "Mere") }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        DropdownMenuItem(text = { Text(if (editMode) "Færdig med at rette" else "Ret sæson/afsnit") }, onClick = { editMode = !editMode; showMenu = false })
                        DropdownMenuItem(text = { Text("Indstillinger") }, onClick = { showMenu = false; onSettings() })
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header item receives the search text, status tab, counts, member filter, current
            // state, groups, remember flag and collapsed set. Most of these come as
            // DelegatedState, so it can write them back to this screen.
            item {
                with(ShowsScreenItemContent(searchState, DelegatedState({ statusFilter }, { statusFilter = it }), counts, DelegatedState({ memberFilter }, { memberFilter = it }), rememberUpdatedState(state), grouped, DelegatedState({ rememberView }, { rememberView = it }), collapsedState)) { Content() }
            }
            // Added only when some visible show has pending dates. It gets search and collapsed so
            // that tapping an entry can reveal that show.
            if (airing.isNotEmpty()) item { ShowsCardItem(airing, searchState, collapsedState) }
            // Shown when the filters leave nothing visible; it receives the unfiltered page list.
            if (visible.isEmpty()) item { EmptyShowsItem(pageShows) }
            // Each group adds a header keyed by platform and, unless the group is collapsed, one
            // item per show keyed by id. LazyColumn requires keys to be unique, so the same show
            // id twice would fail.
            grouped.forEach { (platform, groupShows) ->
                item(key = "platform:$platform") { ShowGroupHeader(collapsed, platform, collapsedState, groupShows) }
                if (platform !in collapsed) {
                    // Each card gets one action object per operation, all built for this show,
                    // plus the shared state, today and edit mode.
                    items(groupShows, key = { it.id }) { show ->
                        ShowCard(show, state, today, editMode, ViewShowAction(show, DelegatedState({ viewing }, { viewing = it })), NextEpisodeAction(show, today, vm), StepFieldAction(show, vm, today), SaveStatusAction(vm, show))
                    }
                }
            }
        }
    }

    // OK and outside taps just close the dialog. "Rediger" moves the same show into editingShow,
    // which opens the form below.
    viewing?.let { s -> AlertDialog(onDismissRequest = { viewing = null }, confirmButton = { TextButton(onClick = { viewing = null }) { Text("OK") } }, dismissButton = { TextButton(onClick = { viewing = null; editingShow = s }) { Text("Rediger") } }, title = { Text(s.name) }, text = { ShowDetails(s, state, today) }) }

    // Reached only from the form's Slet button. Confirming deletes the record by id from "shows"
    // and closes the dialog.
    removeFor?.let { s ->
        ConfirmDeleteDialog(
            title = "Slet serie/film?",
            text = "\"${s.name}\" slettes permanent.",
            onConfirm = { vm.repo.delete("shows", s.id); removeFor = null },
            onDismiss = { removeFor = null }
        )
    }

    // Copied to a val so the lambdas below capture one smart-castable value instead of the
    // delegated var.
    val editing = editingShow
    // One dialog serves both adding (editing is null) and editing.
    if (showAdd || editing != null) {
        // The platform list merges the built-in names with every platform in use across all pages,
        // deduplicated. The next-episode button is offered only when editing a series whose status
        // is "watching". After saving, the toast reads "Tilføjet ✓" for a new show and "Opdateret
        // ✓" otherwise.
        ShowDialog(
            initial = editing, initialId = pageId, members = state.members,
            platforms = (ShowPlatforms + state.shows.mapNotNull { it.platform }).distinct(),
            onDismiss = { showAdd = false; editingShow = null },
            onNext = if (editing != null && editing.type != "film" && editing.status == "watching") {
                { vm.markEpisodeWatched(editing, Dates.iso(today)) }
            } else null,
            onSave = { fields -> saveShowForm(today, vm, editing, pageId, DelegatedState({ showAdd }, { showAdd = it }), DelegatedState({ editingShow }, { editingShow = it }), fields); vm.toast(if (editing == null) "Tilføjet ✓" else "Opdateret ✓"); showAdd = false; editingShow = null },
            onDelete = editing?.let { s -> { removeFor = s; editingShow = null } }
        )
    }
}

/**
 * Simpler variant with no filters, grouping or persisted prefs, listing every page's shows through
 * model.shows. It edits through the same ShowDialog and saveShowForm and uses its own local
 * episode helpers.
 */
@Composable
fun ShowsScreen(model: AppViewModel) {
    // Remembered once, so unlike the main screen the date stays fixed for as long as this
    // composable stays composed.
    val today = remember { LocalDate.now(ZoneId.systemDefault()) }
    var editing by remember { mutableStateOf<Show?>(null) }
    var pendingDelete by remember { mutableStateOf<Show?>(null) }
    var formOpen by remember { mutableStateOf(false) }
    // Always null through the private extension near the end, so new shows saved from here get no
    // page.
    val pageId: Int? = model.pageId

    // Advances the episode counter by one and acknowledges the earliest pending air date, if any.
    fun nextEpisode(show: Show) {
        // With three pending dates, one call raises episode by one and acknowledges only the
        // oldest date, leaving two pending. The record holds only id, episode and possibly
        // lastAcked.
        val pending = showPendingAirDates(show, today)
        val fields = mutableListOf<Pair<String, Any?>>(
            "id" to show.id,
            "episode" to (show.episode ?: 0) + 1,
        )
        // When nothing is pending, lastAcked is left out of the record.
        pending.firstOrNull()?.let { fields.add("lastAcked" to Dates.iso(it)) }
        model.repo.save("shows", rec(*fields.toTypedArray()))
    }

    // Steps "season" (min 1) or "episode" (min 0) by [delta]; a positive episode step goes through nextEpisode.
    fun stepShow(show: Show, field: String, delta: Int) {
        // Positive episode steps take the acknowledgement path; everything else only changes the
        // counter. For example, season 1 with delta -1 stays 1, and episode 0 with delta -1 stays
        // 0.
        if (field == "episode" && delta > 0) {
            nextEpisode(show)
            return
        }
        val value = if (field == "season") {
            ((show.season ?: 1) + delta).coerceAtLeast(1)
        } else {
            ((show.episode ?: 0) + delta).coerceAtLeast(0)
        }
        model.repo.save("shows", rec("id" to show.id, field to value))
    }

    LazyColumn(Modifier.fillMaxSize()) {
        // One card per show, keyed by id, without edit mode; a tap opens the form for that show.
        items(model.shows, key = { it.id }) { show ->
            ShowCard(
                show = show,
                today = today,
                onNext = { nextEpisode(show) },
                onStep = { field, delta -> stepShow(show, field, delta) },
                state = model.state.value, editMode = false, onStatus = SaveStatusAction(model, show),
                onClick = {
                    editing = show
                    formOpen = true
                },
            )
        }
    }

    // saveShowForm closes the form through the two delegated states. Delete here only records
    // pendingDelete and clears editing.
    if (formOpen) {
        val show = editing
        ShowDialog(
            initial = show,
            onSave = { form -> saveShowForm(today, model, show, pageId, DelegatedState({ formOpen }, { formOpen = it }), DelegatedState({ editing }, { editing = it }), form) },
            initialId = pageId, members = model.state.value.members, platforms = ShowPlatforms, onNext = show?.let { { nextEpisode(it) } },
            onDelete = show?.let { current ->
                {
                    pendingDelete = current
                    editing = null
                }
            },
            onDismiss = {
                formOpen = false
                editing = null
            },
        )
    }
}

/** The form's save for ShowsScreen: writes the show and closes the form through the two states. */
@Suppress("UNCHECKED_CAST", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
private fun saveShowForm(today: LocalDate, model: AppViewModel, show: Show?, pageId: Int?, formOpenState: MutableState<*>, editingState: MutableState<*>, form: ShowForm) {
    // Unchecked casts: callers must pass a Boolean state and a Show? state, because the writes
    // below go through them typed that way.
    var formOpen by formOpenState as MutableState<Boolean>
    var editing by editingState as MutableState<Show?>
    // Films have no air dates; for series the latest aired date counts as already acknowledged.
    val lastAcked = if (form.type != "film") {
        // Builds a temporary Show from the form so showLatestAirDate applies its usual rules. For
        // example, with today's index at 3 and newDay "Mandag" (1), the date two days earlier is
        // stored, so nothing is pending until the next Monday. A future newDate or no weekday
        // stores null. Every save resets the backlog this way, edits included.
        showLatestAirDate(
            Show(
                name = form.name,
                type = form.type,
                status = form.status,
                newDay = form.newDay,
                newDate = form.newDate,
            ),
            today,
        )?.let { Dates.iso(it) }
    } else {
        null
    }
    // Blank optional strings are sent as null. Status is not checked for lastAcked, so a paused
    // series gets one too. pageId keeps an edited show's page and falls back to the current page
    // for new shows.
    model.repo.save(
        "shows",
        rec(
            "id" to show?.id,
            "name" to form.name,
            "type" to form.type,
            "platform" to form.platform.ifBlank { null },
            "season" to form.season,
            "episode" to form.episode,
            "status" to form.status,
            "progress" to form.progress?.ifBlank { null },
            "newDay" to form.newDay?.ifBlank { null },
            "newDate" to form.newDate?.ifBlank { null },
            "lastAcked" to lastAcked,
            "memberIds" to form.memberIds,
            "notes" to form.notes?.ifBlank { null },
            "pageId" to (show?.pageId ?: pageId),
        ),
    )
    // These assignments go through the delegated locals, closing the dialog and clearing the
    // edited show in the caller.
    formOpen = false
    editing = null
}

/**
 * Form dialog. Field states are remembered without keys, so they take initial's values when the
 * dialog enters composition and ignore later changes to initial. Switching between Serie and Film
 * keeps typed values, but saving drops the fields that don't apply.
 */
@Composable
private fun ShowDialog(
    initial: Show?, initialId: Int?, members: List<Member>, platforms: List<String>,
    onDismiss: () -> Unit, onNext: (() -> Unit)?,
    onSave: (ShowForm) -> Unit, onDelete: (() -> Unit)?,
) {
    var type by remember { mutableStateOf(initial?.type ?: "serie") }
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var platform by remember { mutableStateOf(initial?.platform ?: "") }
    var platformMenu by remember { mutableStateOf(false) }
    var season by remember { mutableStateOf(initial?.season?.toString() ?: "") }
    var episode by remember { mutableStateOf(initial?.episode?.toString() ?: "") }
    var status by remember { mutableStateOf(initial?.status ?: "watching") }
    var progress by remember { mutableStateOf(initial?.progress ?: "") }
    var newDay by remember { mutableStateOf(initial?.newDay ?: "") }
    // Specifik dato for næste afsnit; gemmes kun for serier.
    var newDate by remember { mutableStateOf(Dates.parse(initial?.newDate)) }
    var notes by remember { mutableStateOf(initial?.notes ?: "") }
    var memberIds by remember { mutableStateOf(initial?.memberIds ?: emptyList<Int>()) }
    // Recomputed on each composition from type; it decides which fields appear and what the save
    // sends.
    val isFilm = type == "film"

    // Gem is enabled only for a non-blank name. Films always send season 1, episode 0, and no
    // newDay or newDate. Series parse season with a default and floor of 1 and episode with a
    // default and floor of 0, so a season typed as "0" or left empty is saved as 1.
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
                    // Picking an entry replaces the text; free text stays possible alongside the
                    // list.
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
                        // Non-digits are stripped and length capped at 3 for season and 4 for
                        // episode, so the save only falls back to defaults when nothing is typed.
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
                    // Only the three current codes are offered. A show stored as "paused" shows no
                    // selected chip and is saved back as "paused" unless a chip is picked.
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
                        // "Ingen" selects the blank value. "Ukendt" is stored as text but maps to
                        // no weekday, so it yields no pending dates and nextAirText shows it
                        // verbatim.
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
                        FilterChip(
                            selected = newDay == "Ukendt", onClick = { newDay = "Ukendt" },
                            label = { Text("Ukendt") },
                        )
                    }
                    // Specifik dato, fx når serien holder pause.
                    DateField(
                        "Eller specifik dato (fx pause)", newDate, { newDate = it },
                    )
                    // Clearing the date lets the weekday in newDay take effect again, since a
                    // parsed newDate overrides it.
                    if (newDate != null) {
                        TextButton(onClick = { newDate = null }) { Text("Fjern datoen") }
                    }
                }
                Text("Ser med (hvem følger med)", style = MaterialTheme.typography.labelMedium)
                androidx.compose.foundation.layout.FlowRow(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each tap adds or removes the member id, so ids keep tap order.
                    members.forEach { m ->
                        val on = m.id in memberIds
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
                    // Uses Dates.today() directly. The notice follows nextAirText's counting: two
                    // or more dates give a count, one gives "Nyt afsnit klar".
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
                    // Calls onNext and then closes the dialog; other changes typed into the form
                    // are not saved.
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
                // Slet appears only when the caller passed onDelete, which both screens do only
                // for an existing show.
                if (onDelete != null) TextButton(onClick = onDelete) { Text("Slet") }
                TextButton(onClick = onDismiss) { Text("Annuller") }
            }
        },
    )
}

/** A MutableState over a delegated local (`var x by remember { ... }`), for pieces that take the state itself. */
internal class DelegatedState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * Getter and setter defer to the lambdas, so a read of value inside composition reads the
     * delegated snapshot state and is observed like the original var.
     */
    override var value: T
        get() = read()
        set(v) = write(v)
    override fun component1(): T = value
    /**
     * Destructuring returns the stored write lambda, which has the same effect as setting value.
     */
    override fun component2(): (T) -> Unit = write
}

// ShowCard's air-date fields, worked out from newDay/newDate and lastAcked (the server stores none of them).
internal val Show.airDates: List<String>? get() = showPendingAirDates(this, Dates.today()).map(Dates::iso)
/**
 * Looks forward, unlike showLatestAirDate. A fixed date is returned as is even when it has passed;
 * otherwise the next occurrence of the weekday, counting today. For example, today's index 2 and
 * day 4 gives today plus 2, and day 2 gives today. airDates above recomputes the pending dates
 * with Dates.today() on every access.
 */
internal val Show.nextDate: String?
    get() {
        if (type == "film") return null
        Dates.parse(newDate)?.let { return Dates.iso(it) }
        val day = showWeekdayIndex(newDay) ?: return null
        val today = Dates.today()
        return Dates.iso(today.plusDays(((day - Dates.weekdayIndex(today) + 7) % 7).toLong()))
    }

// Read only by the single-argument ShowsScreen: every page's shows.
private val AppViewModel.pageId: Int? get() = null
/**
 * Returns whatever list the state holds at the moment of access, across all pages.
 */
private val AppViewModel.shows: List<Show> get() = state.value.shows

/**
 * Same record as the local nextEpisode in the single-argument screen, with today and vm passed in.
 * It sends id, episode + 1 and, when something is pending, the oldest pending date as lastAcked.
 */
internal fun nextEpisode(today: LocalDate, vm: AppViewModel, show: Show) {
    val fields = mutableListOf<Pair<String, Any?>>("id" to show.id, "episode" to (show.episode ?: 0) + 1)
    showPendingAirDates(show, today).firstOrNull()?.let { fields.add("lastAcked" to Dates.iso(it)) }
    vm.repo.save("shows", rec(*fields.toTypedArray()))
}

/**
 * Same rules as the local stepShow. Positive episode steps delegate to nextEpisode. Otherwise
 * season floors at 1, with null taken as 1, and episode floors at 0, with null taken as 0; for
 * example, episode null with delta -1 saves 0.
 */
internal fun stepShow(vm: AppViewModel, today: LocalDate, show: Show, field: String, delta: Int) {
    if (field == "episode" && delta > 0) return nextEpisode(today, vm, show)
    val value = if (field == "season") ((show.season ?: 1) + delta).coerceAtLeast(1) else ((show.episode ?: 0) + delta).coerceAtLeast(0)
    vm.repo.save("shows", rec("id" to show.id, field to value))
}

/** Body of the "Nye afsnit" card; a tap finds the show in the list below (search + open its group). */
@Composable
fun NewEpisodesCardContent(pending: List<Pair<Show, List<LocalDate>>>, search: MutableState<String>, collapsed: MutableState<Set<String>>) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Nye afsnit", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        // Each date list must be non-empty for dates.first() below; the screen's airing list
        // filters out empty ones.
        pending.forEach { (show, dates) ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    // Searching by the full name narrows the list to this show, plus any other
                    // show whose name or platform contains that text.
                    search.value = show.name
                    // The group key is computed exactly as the screen's groupBy does, so this
                    // show's group expands. When nothing was stored yet, the read returns the
                    // all-collapsed set, so the other groups stay collapsed.
                    collapsed.value = collapsed.value - (show.platform?.trim() ?: "").ifBlank { "Uden platform" }
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(show.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // Two or more dates show a count such as "3 afsnit"; a single date is shown
                // formatted.
                Text(
                    if (dates.size >= 2) "${dates.size} afsnit" else Dates.format(dates.first()),
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Body of the details dialog. The status pill and the season/progress line always appear; each
 * other line is skipped when its data is missing.
 */
@Composable
private fun ShowDetails(show: Show, state: UiState, today: LocalDate) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        showStatusPill(show.status)
        // Films read "Film", or for example "Film · 1:24" with progress. Series default to season
        // 1 and episode 0 when unset.
        Text(if (show.type == "film") listOfNotNull("Film", show.progress?.takeIf { it.isNotBlank() }).joinToString(" · ") else "Sæson ${show.season ?: 1} · Afsnit ${show.episode ?: 0}")
        val platformColor = showPlatformColor(show.platform)
        if (!show.platform.isNullOrBlank()) Text("Hvor: ${show.platform}", color = platformColor)
        nextAirText(show, today).takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Member ids with no matching member are dropped silently.
        val names = show.memberIds.orEmpty().mapNotNull { state.member(it)?.name }
        if (names.isNotEmpty()) Text("Ser med: ${names.joinToString(", ")}")
        if (!show.notes.isNullOrBlank()) Text(show.notes, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
