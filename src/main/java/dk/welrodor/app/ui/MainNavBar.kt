package dk.welrodor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import dk.welrodor.app.data.Page

/**
 * The bottom navigation bar, shown only when [showBar] is set. [pages] are the tabs; the highlighted tab is
 * [pageId], or [calendarPageId] when there is no [pageId] and [isCalendarEdit] is set.
 */
@Composable
internal fun MainNavBar(
    showBar: Boolean,
    pages: List<Page>,
    pageId: Int?,
    isCalendarEdit: Boolean,
    calendarPageId: Int?,
    nav: NavHostController,
) {
    if (showBar) {
        // pageId always wins. The calendar tab is highlighted only while isCalendarEdit is set,
        // and with neither, no tab is selected.
        val selectedPageId = pageId ?: (calendarPageId.takeIf { isCalendarEdit })
        WelrodorBottomBar(
            pages = pages,
            selectedPageId = selectedPageId,
            onHome = remember(nav) { { nav.switchTab("hjem") } },
            onSelectPage = remember(nav) { { p: Page -> nav.switchTab("side/${p.id}") } },
        )
    }
}
