/*
 * Renders the app's root UI from the view model's state flow: it picks a loading, login,
 * pending-approval or main-navigation screen and overlays a snackbar for one-off messages. The
 * main navigation builds a floating bottom bar from the pages the user may view, plus a NavHost
 * whose detail routes carry an integer id. Tab presses pop back to "hjem" before navigating, so
 * each switch leaves the overview directly beneath the chosen destination. Landing on the overview
 * or a page, list or calendar route triggers vm.refresh(), and a stale flag adds an offline banner
 * above the content.
 */
package dk.welrodor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.ui.screens.FeedbackScreen
import dk.welrodor.app.ui.screens.LoginScreen

/** Top-level: switches between loading / login / pending / main according to the view model's state. */
@Composable
fun AppRoot(vm: AppViewModel) {
    // Collected with lifecycle awareness, so updates stop while the UI is stopped and every
    // recomposition reads the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message, so the effect restarts whenever it changes. consumeMessage runs only
    // after showSnackbar returns, which keeps the same text from showing twice. If a new message
    // arrives mid-display, the running effect is cancelled before it consumes anything.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbar.showSnackbar(it)
            vm.repo.consumeMessage()
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Branch order matters: booting wins even for a logged-in user, and the pending screen can
        // only appear once loggedIn is true.
        when {
            state.booting -> LoadingScreen()
            !state.loggedIn -> LoginScreen(vm)
            // A newly created family waits for approval before anything appears.
            state.familyPending -> PendingScreen(vm)
            else -> MainNav(vm)
        }
        // Drawn after the screen inside the Box, so it sits on top. The bottom padding lifts it
        // clear of the floating bar area.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }
}

@Composable
private fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text("Henter familiens data…", Modifier.padding(top = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun PendingScreen(vm: AppViewModel) {
    // Collects state again here to read the family name.
    val state by vm.state.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.CalendarMonth, contentDescription = null, Modifier.size(34.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            Text("Familien afventer godkendelse", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            // A null user shows an empty name between the quotes.
            Text(
                "Vi har oprettet \"${state.user?.familyName ?: ""}\". Så snart den er godkendt, kan I gå i gang.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // Once a refresh clears familyPending, AppRoot recomposes into MainNav without any
            // navigation call.
            Button(onClick = { vm.refresh() }) { Text("Tjek igen") }
            TextButton(onClick = { vm.logout() }) { Text("Log ud") }
        }
    }
}

/**
 * Pops everything above "hjem" while keeping it, then skips a new entry if the route is already on
 * top. Example: a stack of hjem, side/3 becomes hjem, kalender/0 after switchTab("kalender/0").
 */
internal fun NavHostController.switchTab(route: String) {
    navigate(route) {
        popUpTo("hjem") { inclusive = false }
        launchSingleTop = true
    }
}

@Composable
private fun MainNav(vm: AppViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    // This is the route pattern, e.g. "side/{id}", not "side/3".
    val route = backStack?.destination?.route

    // Id of the page shown on a side/{id} route, taken from the back-stack args.
    val detailSideId: Int? = if (route == "side/{id}") backStack?.arguments?.getInt("id") else null
    val isListDetail = route == "liste/{id}"
    val isCalendarEdit = route == "kalender/{id}"

    // Only viewable pages become tabs. Ties in sortOrder fall back to id, so pages with sortOrder
    // 1 and ids 7 and 2 show id 2 first.
    val tabs = state.pages.filter { state.canView(it.id) }.sortedWith(compareBy({ it.sortOrder }, { it.id }))
    // Used only to decide whether the calendar shortcut does anything when page tabs are hidden.
    val calendarTabId = tabs.firstOrNull { it.type == "calendar" }?.id

    // Floating bar only on the overview and on page/list/calendar destinations.
    val showNav = route == "hjem" || detailSideId != null || isListDetail || isCalendarEdit

    // Refresh data when landing on the overview or on a page/list/calendar destination.
    LaunchedEffect(route) {
        // The effect is keyed on the route pattern, so moving from side/1 to side/2 does not
        // refresh again. Settings and feedback never refresh.
        if (state.loggedIn) {
            // The startsWith("side/") test matches the same routes as detailSideId != null.
            if (route == "hjem" || route?.startsWith("side/") == true || isListDetail || isCalendarEdit) vm.refresh()
        }
    }

    // Zero insets stop the Scaffold from padding for system bars. The bar pads itself, and the
    // NavHost pads only when the bar is hidden.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            if (showNav) {
                Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 10.dp), contentAlignment = Alignment.Center) {
                    Card(
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
                        modifier = Modifier.fillMaxWidth(0.92f),
                    ) {
                        Row(Modifier.padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Five or fewer pages give one item per page. Six or more collapse to
                            // Hjem, a calendar shortcut and Mere. Hjem is highlighted on the
                            // overview and on list-detail routes, since neither sets detailSideId
                            // nor isCalendarEdit.
                            val showPageTabs = tabs.size <= 5
                            // "Hjem" always jumps to the main overview, even with more than 5 pages.
                            NavigationBarItem(detailSideId == null && !isCalendarEdit,
                                { if (showPageTabs) navController.switchTab("hjem")
                                  else navController.navigate("hjem") { popUpTo("hjem"); launchSingleTop = true } },
                                icon = { Icon(Icons.Filled.Home, null) }, label = { Text("Hjem") }, alwaysShowLabel = true)
                            // With page tabs shown, Hjem uses switchTab. Otherwise it uses a
                            // non-inclusive popUpTo("hjem") with single-top.
                            if (showPageTabs) {
                                tabs.forEach { p ->
                                    val r = if (p.type == "calendar") "kalender/0" else "side/${p.id}"
                                    // Every calendar page routes to kalender/0, whatever its own
                                    // id. Its highlight follows any kalender/{id} route, while
                                    // other pages light up only when their id matches.
                                    val selected = if (p.type == "calendar") isCalendarEdit else detailSideId == p.id
                                    NavigationBarItem(selected, {
                                        // Non-calendar pages repeat switchTab's pop-to-"hjem"
                                        // options inline.
                                        if (p.type == "calendar") navController.switchTab(r)
                                        else navController.navigate(r) { popUpTo("hjem") { inclusive = false }; launchSingleTop = true }
                                    }, icon = { Icon(iconFor(p.icon), null) },
                                        label = { AutoSizeText(p.name, maxLines = 1, minTextSize = 7.sp, alignment = TextAlign.Center) },
                                        alwaysShowLabel = true)
                                }
                            } else {
                                // More than 5 pages: a single shortcut to the calendar page.
                                val r = calendarTabId?.let { "kalender/0" }
                                // With no viewable calendar page, r is null, so the item is never
                                // selected and its click does nothing.
                                NavigationBarItem(r != null && isCalendarEdit,
                                    { r?.let { navController.switchTab(it) } },
                                    icon = { Icon(Icons.Filled.CalendarMonth, null) },
                                    label = { AutoSizeText("Kalender", maxLines = 1, minTextSize = 7.sp, alignment = TextAlign.Center) },
                                    alwaysShowLabel = true)
                            }
                            // Never marked selected; the bar is hidden on "indstillinger" anyway,
                            // because showNav excludes it.
                            NavigationBarItem(false, {
                                navController.navigate("indstillinger") { popUpTo("hjem") { inclusive = false }; launchSingleTop = true }
                            }, icon = { Icon(Icons.Filled.Settings, null) }, label = { Text("Mere") }, alwaysShowLabel = true)
                        }
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Placed in the Column above the NavHost, so the banner pushes the content down
            // instead of covering it.
            if (state.stale) {
                OfflineBanner()
            }
            // weight(1f) gives the NavHost the height left after the banner.
            NavHost(
                navController = navController,
                startDestination = "hjem",
                modifier = Modifier.weight(1f).then(if (showNav) Modifier else Modifier.navigationBarsPadding()),
            ) {
                composable("hjem") { HomeRoute(vm, navController, it) }
                // Calendar and page destinations receive the State holder rather than its value,
                // so they read the current state themselves.
                composable("kalender/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
                    CalendarRoute(vm, navController, vm.state.collectAsStateWithLifecycle(), it)
                }
                composable("side/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
                    PageRoute(vm, navController, vm.state.collectAsStateWithLifecycle(), it)
                }
                composable("liste/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
                    ListDetailRoute(vm, navController, it)
                }
                composable("indstillinger") { SettingsRoute(vm, navController, it) }
                // Feedback, like settings, is outside showNav, so the floating bar disappears
                // there.
                composable("feedback") { FeedbackScreen(vm, navController) }
            }
        }
    }
}
