/*
 * Shows the settings screen: back pops one entry, feedback pushes the feedback route, and logout
 * resets navigation to hjem.
 */
package dk.welrodor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.ui.screens.SettingsScreen

/**
 * The `indstillinger` destination. Logging out clears the back stack and returns to `hjem`.
 */
@Composable
internal fun AnimatedContentScope.SettingsRoute(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) {
    // The logout lambda is keyed on both model and nav because it calls into each.
    SettingsScreen(
        model = model,
        onBack = remember(nav) { { nav.popBackStack() } },
        onFeedback = remember(nav) { { nav.navigate("feedback") } },
        onLogout = remember(model, nav) {
            {
                // logout is called on the view model before any navigation happens.
                model.logout()
                nav.navigate("hjem") {
                    // Popping inclusively up to the graph's start destination removes every entry,
                    // start included, so hjem is left alone on the stack and back cannot return to
                    // settings.
                    popUpTo(nav.graph.findStartDestination().id) { inclusive = true }
                }
            }
        },
    )
}
