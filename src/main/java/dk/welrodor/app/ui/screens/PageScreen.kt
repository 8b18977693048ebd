/*
 * Looks up the page with the given id in the view model's state and shows the screen that matches
 * the page's type, passing along its id, name and navigation callbacks. The state is collected in
 * a lifecycle-aware way, so a change to the page recomposes the routing. An unknown id gives an
 * empty scaffold, and an unknown type gives a scaffold with only the title bar and settings
 * button. CollectionScreen forwards its arguments, or their defaults, to CollectionScreenContent.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.ui.WelrodorTopBar

/** Routes a Page (or Storage) to its editor screen by Page type. */
@Composable
fun PageScreen(
    vm: AppViewModel,
    pageId: Int,
    onOpenList: (Int) -> Unit,
    onMeals: (() -> Unit)? = null,
    onSchedule: (Int) -> Unit = {},
    onSettings: () -> Unit,
) {
    val data by vm.state.collectAsStateWithLifecycle()
    val page = data.page(pageId)
    // When no page has this id, a blank scaffold with zero insets is drawn and the early return
    // skips the type dispatch.
    if (page == null) {
        Scaffold(topBar = {}, contentWindowInsets = WindowInsets(0, 0, 0, 0)) { }
        return
    }

    // Types are matched as exact strings, so any other spelling falls to the title-only scaffold;
    // schedule gets the page's memberId instead of its id, and archive gets no id.
    when (page.type) {
        "storage" -> StorageScreen(vm, page.id, page.name, onSettings)
        "collection" -> CollectionScreen(vm, page.id, page.name, onSettings)
        "dishes" -> DishesScreen(vm, page.id, page.name, onSettings)
        "shows" -> ShowsScreen(vm, page.id, page.name, onSettings)
        "meals" -> MealsScreen(vm, page.id, page.name, onMeals, onSettings)
        "calendar" -> CalendarScreen(vm, page.id, page.name, onSettings = onSettings)
        "schedule" -> ScheduleScreen(vm, page.name, page.memberId, onSettings, onSchedule)
        "todos" -> TodosScreen(vm, page.id, page.name, onSettings = onSettings)
        "list" -> ListsScreen(vm, page.id, page.name, onOpenList, onSettings)
        "archive" -> ArchiveScreen(vm, page.name, onSettings)
        else -> Scaffold(
            topBar = { WelrodorTopBar(page.name) { IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Indstillinger") } } },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { }
    }
}

/** Entry point for the "samling" (collection) Page screen. */
@Composable
fun CollectionScreen(vm: AppViewModel, pageId: Int? = null, title: String = "Samling", onSettings: () -> Unit = {}) =
    CollectionScreenContent(vm, pageId, title, onSettings)
