/*
 * Shows one list's detail for the liste/{id} destination, taking the id from the back stack entry;
 * back pops a single entry.
 */
package dk.welrodor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.ui.screens.ListDetailScreen

/**
 * The `liste/{id}` destination; `id` is read from the entry's arguments (0 when missing).
 */
@Composable
internal fun AnimatedContentScope.ListDetailRoute(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) {
    // Bundle.getInt yields 0 for an absent key and the elvis covers a null bundle, so the screen
    // always gets an int.
    val listId = entry.arguments?.getInt("id") ?: 0
    ListDetailScreen(
        model = model,
        listId = listId,
        onBack = remember(nav) { { nav.popBackStack() } },
    )
}
