/*
 * Supplies page icons, Danish page-type labels and category colours, and draws the bottom
 * navigation bar and the offline banner. The bar shows a fixed home tab first, then one tab per
 * page in list order, all in one horizontally scrolling row. A tab is highlighted when its page id
 * equals selectedPageId, and a null id means home. The bar keeps no selection state of its own:
 * each click is passed up through onHome or onSelectPage, and the caller supplies the new
 * selectedPageId.
 */
package dk.welrodor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.welrodor.app.data.Page
import dk.welrodor.app.data.UiState

/** Tematisk ikon for en side, baseret på dens type når ingen er sat. */
fun pageIcon(page: Page): String = page.icon?.takeIf { it.isNotBlank() } ?: when (page.type) {
    "meals" -> "🍽️"
    "storage" -> "📦"
    "shows" -> "🎬"
    "dishes" -> "📖"
    "schedule" -> "⏰"
    "list" -> "🛒"
    "collection" -> "🏺"
    "archive" -> "🗃️"
    "calendar" -> "📅"
    "todos" -> "✅"
    else -> "📄"
}

/** Dansk mærkat for en sidetype. */
fun pageTypeLabel(type: String): String = when (type) {
    "meals" -> "Madplan"
    "storage" -> "Beholdning"
    "shows" -> "Film & serier"
    "dishes" -> "Retter / Opskrifter"
    "schedule" -> "Ugeplan"
    "list" -> "Lister"
    "collection" -> "Samling"
    "archive" -> "Arkiv"
    "calendar" -> "Kalender"
    "todos" -> "Opgaver"
    else -> "Side"
}

/** Farve for en kategori ud fra navn/slug. null hvis ukendt. */
fun categoryColor(state: UiState, name: String?): Color? {
    // A null, empty or whitespace-only name returns null before the categories are searched.
    if (name.isNullOrBlank()) return null
    // The first category whose slug or name matches, ignoring case, wins. For example, "MEAT"
    // matches a category with slug "meat". If nothing matches, the function returns null.
    val cat = state.tables.categories.firstOrNull {
        it.slug.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true)
    } ?: return null
    // A matched category with no colour gives null. Otherwise the result is whatever parseColor
    // returns for the stored string.
    return cat.color?.let { parseColor(it) }
}

/** Vandret bundmenu: Hjem plus alle sider på én rulbar række. */
@Composable
fun WelrodorBottomBar(
    pages: List<Page>,
    selectedPageId: Int?,
    onHome: () -> Unit,
    onSelectPage: (Page) -> Unit
) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 12.dp
    ) {
        // navigationBarsPadding comes before height, so the 64 dp row sits above the system
        // navigation inset and is not shrunk by it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .navigationBarsPadding()
                .height(64.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Every tab has a fixed width, so a long page list overflows and scrolls instead of
            // squeezing the tabs. Home is highlighted only when no page id is selected.
            NavTab("🏠", "Hjem", selected = selectedPageId == null, modifier = Modifier.width(76.dp), onClick = onHome)
            // Tabs are matched by id alone, so if several pages share the selected id, each of
            // them is highlighted.
            pages.forEach { page ->
                NavTab(pageIcon(page), page.name, selected = selectedPageId == page.id, modifier = Modifier.width(82.dp), onClick = { onSelectPage(page) })
            }
        }
    }
}

/**
 * A single tab showing an icon above a one-line label. The selected tab gets a primaryContainer
 * background and a bolder label in a matching colour.
 */
@Composable
private fun NavTab(icon: String, label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The outer 2 dp padding sits outside the rounded clip and spaces the tabs apart. The clip
    // comes before clickable and background, so the ripple and the highlight both follow the 14 dp
    // corners.
    Column(
        modifier = modifier
            .heightIn(min = 56.dp)
            .padding(horizontal = 2.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .then(if (selected) Modifier.background(MaterialTheme.colorScheme.primaryContainer) else Modifier)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(icon, fontSize = 18.sp, textAlign = TextAlign.Center)
        // With maxLines = 1 and a fixed tab width, a long page name is cut to one line rather than
        // wrapping.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/** Diskret offline-bjælke i fuld bredde. */
@Composable
fun OfflineBanner() {
    // The tertiary colour at 18 % alpha gives a faint tint; the message is fixed text and takes no
    // parameters.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.18f)
    ) { Text("Offline – viser gemte data", Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium) }
}
