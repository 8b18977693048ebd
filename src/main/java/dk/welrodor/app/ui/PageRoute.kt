/*
 * Shows a page tab for side/{id} and wires PageScreen's callbacks to other routes. Lists are
 * pushed as liste/{id}, schedules and meals as side/{id}, and settings as indstillinger.
 */
package dk.welrodor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.screens.PageScreen

/**
 * The `side/{id}` destination (a generic page tab). It needs the UI state to find the page of type
 * "dishes".
 */
@Composable
internal fun AnimatedContentScope.PageRoute(
    model: AppViewModel,
    nav: NavHostController,
    state: State<UiState>,
    entry: NavBackStackEntry,
) {
    // A missing id becomes page id 0, as in the other routes.
    val pageId = entry.arguments?.getInt("id") ?: 0
    PageScreen(
        vm = model,
        pageId = pageId,
        onOpenList = remember(nav) { { id: Int -> nav.navigate("liste/$id") } },
        onMeals = remember(state, nav) {
            {
                // The dishes page is looked up when the callback runs, reading state.value then,
                // so it sees the current pages; the lambda is rebuilt only when state or nav
                // change.
                val p = state.value.pages.firstOrNull { it.type == "dishes" }
                // With no page of type dishes, the callback returns without navigating.
                if (p != null) nav.navigate("side/${p.id}")
            }
        },
        onSchedule = remember(nav) { { id: Int -> nav.navigate("side/$id") } },
        onSettings = remember(nav) { { nav.navigate("indstillinger") } },
    )
}
