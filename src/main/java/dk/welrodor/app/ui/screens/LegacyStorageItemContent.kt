/*
 * Draws one entry of a lazy list of storage items as a clickable card. The card shows the item's
 * name, a dot-separated line of amount, location and placement, and a status on the right that
 * comes from comparing the expiry with today. Tapping the card writes the item into the shared
 * viewing state. The caller supplies the list, today's date and an index, which must fall within
 * the list.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dk.welrodor.app.data.StorageItem
import dk.welrodor.app.ui.Pill
import dk.welrodor.app.util.Dates
import java.time.LocalDate

@Suppress("FunctionName")
internal class LegacyStorageItemContent(
    private val items: List<StorageItem>,
    private val today: LocalDate,
    private val viewing: MutableState<StorageItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null result from parsing is checked below, and a null expiry shows neither a pill nor
        // a date.
        val expiry = Dates.parse(item.expiry)
        // Expired means strictly before today, so an item that expires today is not expired but
        // counts as soon.
        val isExpired = expiry != null && expiry.isBefore(today)
        // Items expiring within the next three days count as "soon".
        val isSoon = expiry != null && !isExpired && !expiry.isAfter(today.plusDays(3L))
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(item) { { viewing.value = item } }),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the text column take the remaining width, which keeps the status
                // at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        item.name,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Missing fields are dropped, and so are blank location or placement strings.
                    // An amount with no unit trims down to the formatted number alone.
                    val details = listOfNotNull(
                        item.amount?.let { "${formatAmount(it)} ${item.unit ?: ""}".trim() },
                        item.location?.takeIf { it.isNotBlank() },
                        item.placement?.takeIf { it.isNotBlank() },
                    )
                    // If no details remain, the secondary line is left out entirely instead of
                    // showing an empty line.
                    if (details.isNotEmpty()) {
                        Text(
                            details.joinToString(" \u00b7 "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                when {
                    // The cases are checked in order, so expired wins over soon and a plain date
                    // appears only for later expiries. When there is no parsed expiry, nothing is
                    // drawn here.
                    isExpired -> Pill(
                        "Udl\u00f8bet",
                        MaterialTheme.colorScheme.errorContainer,
                        MaterialTheme.colorScheme.onErrorContainer,
                    )
                    isSoon -> Pill(
                        "Snart",
                        MaterialTheme.colorScheme.tertiary.copy(alpha = 0.2f),
                        MaterialTheme.colorScheme.onSurface,
                    )
                    expiry != null -> Text(
                        Dates.format(expiry),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
