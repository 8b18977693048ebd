/*
 * Renders the home destination by handing HomeScreen four navigation callbacks, each built from
 * other routes' strings such as liste/{id}, side/{id} and kalender/{id}.
 */
package dk.welrodor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Event
import dk.welrodor.app.data.Page
import dk.welrodor.app.ui.screens.HomeScreen

/**
 * The `hjem` destination.
 */
@Composable
internal fun AnimatedContentScope.HomeRoute(model: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) {
    // Each lambda is remembered on nav, so recompositions reuse the same instances; page tabs go
    // through switchTab while lists and calendar events are pushed with navigate.
    HomeScreen(
        model = model,
        onOpenList = remember(nav) { { id: Int -> nav.navigate("liste/$id") } },
        onOpenPage = remember(nav) { { p: Page -> nav.switchTab("side/${p.id}") } },
        onOpenCalendarEvent = remember(nav) { { e: Event -> nav.navigate("kalender/${e.id}") } },
        onSettings = remember(nav) { { nav.navigate("indstillinger") } },
    )
}
