/*
 * Renders the rows of the storage screen's lazy lists as cards, one kind for storage locations and
 * one for stocked items. Both classes are composable function objects that take a LazyItemScope
 * and an index, so a lazy list can invoke them for each position, and the index must lie within
 * the list they were built with. A location card counts the matching items and writes its location
 * into the shared locationState when clicked. An item card builds a subtitle and an amount label,
 * and its buttons call actions built from the view model and the item.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.Kitchen
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.StorageItem
import dk.welrodor.app.util.Dates

/**
 * Item content for the list of storage locations.
 *
 * Shows one location as a clickable card with the number of items stored there;
 * clicking the card selects that location.
 */
class StorageLocationItemContent(
    private val locations: List<String>,
    private val allItems: List<StorageItem>,
    private val locationState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val loc = locations[index]
        // This scans every item on each recomposition, so a location that holds no items shows 0.
        val count = allItems.count { it.location == loc }
        // Keyed on loc, so the click lambda is rebuilt only when the location at this index
        // changes; the top bar sets the same state back to null on navigate up.
        val onClick = remember(loc) { { locationState.value = loc } }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Kitchen, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name all remaining width, which pushes the count to the
                // row's end.
                Text(loc, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(count.toString(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Renders one stock item card, with the editing flag and view model handed on to the click and
 * button actions.
 */
internal class StorageStockItemContent(
    private val items: List<StorageItem>,
    private val editing: MutableState<Boolean>,
    private val vm: AppViewModel,
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on item, so a changed item gets a fresh click handler.
        val onItemClick = remember(item) { storageItemClick(item, editing) }
        Card(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onItemClick),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    // Parts that are null are dropped, as is a blank placement, and the rest are
                    // joined with " · ". If the expiry does not parse, today's date is shown
                    // instead, so a placement of "Skab 2" with an unparsable expiry still reads
                    // "Skab 2 · Udløber " plus today's date.
                    val subtitle = listOfNotNull(
                        item.placement?.takeIf { it.isNotBlank() },
                        item.expiry?.let { "Udløber " + Dates.format(Dates.parse(it) ?: Dates.today()) },
                    ).joinToString(" · ")
                    // Skipping the Text when both parts are missing avoids an empty second line.
                    if (subtitle.isNotBlank())
                        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Both button actions are keyed on vm and item, so they follow the current item.
                val useOne = remember(vm, item) { useOneAction(vm, item) }
                TextButton(useOne) { Icon(Icons.Default.Restaurant, null) }
                // A null amount with unit "kg" gives "kg"; if both are null the string is empty
                // and "0" is shown.
                val amount = listOfNotNull(item.amount?.formatStorageAmount(), item.unit).joinToString(" ")
                Text(amount.ifBlank { "0" }, style = MaterialTheme.typography.labelLarge)
                val toggleRefill = remember(vm, item) { toggleRefillAction(vm, item) }
                TextButton(toggleRefill) { Icon(Icons.Default.ShoppingCart, null) }
            }
        }
    }
}
