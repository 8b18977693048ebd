/*
 * Renders one entry of a collection list as a full-width clickable card, as a composable function
 * object that a lazy list calls with its item scope and an index. It reads the entry from the
 * captured items list, gives the shared viewing state to the click action, and draws the card body
 * through CollectionCardContent with the view model.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.CollectionItem

/**
 * Draws the row at an index, which must lie within the items list.
 */
class CollectionItemContent(
    private val items: List<CollectionItem>,
    private val viewing: MutableState<CollectionItem?>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws IndexOutOfBoundsException if the count the lazy list uses is larger than
        // items, so both must come from the same list.
        val item = items[index]
        // The click action is remembered per item, so recomposition reuses it until the item
        // changes.
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(item) { ViewCollectionItemAction(item, viewing) },
                    ),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            content = { CollectionCardContent(item, vm).invoke(this) },
        )
    }
}
