package dk.welrodor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.screens.CalendarScreen

/**
 * The `kalender/{id}` destination; `id` is passed on as the event id (0 when missing). The page id and
 * title come from the first page of type "calendar", with "Kalender" as the fallback title.
 */
@Composable
internal fun AnimatedContentScope.CalendarRoute(
    model: AppViewModel,
    nav: NavHostController,
    state: State<UiState>,
    entry: NavBackStackEntry,
) {
    // Bundle.getInt already yields 0 for a missing key, so the elvis only covers null arguments.
    // An id of 0 still reaches CalendarScreen.
    val eventId = entry.arguments?.getInt("id") ?: 0
    val pages = state.value.pages
    // If several pages have type "calendar", only the first counts. With none, pageId is null and
    // the title falls back.
    val calendarPage = pages.firstOrNull { it.type == "calendar" }
    CalendarScreen(
        model = model,
        eventId = eventId,
        pageId = calendarPage?.id,
        title = calendarPage?.name ?: "Kalender",
        onSettings = remember(nav) { { nav.navigate("indstillinger") } },
    )
}
