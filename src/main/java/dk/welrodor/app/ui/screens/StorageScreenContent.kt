/*
 * Renders the storage screen as a composable function object taking padding, so an instance can
 * serve where a PaddingValues content lambda is expected. showCart and editing are caller-owned
 * MutableState holders passed down so child sections can change them.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.StorageItem

/** Kroppen pa Lager-skaermen: kob-sektion (nar der er noget at kobe),
 *  derefter lagerlisten eller en tom-visning for lokationen. */
internal class StorageScreenContent(
    private val shopping: List<StorageItem>,
    private val inStock: List<StorageItem>,
    private val currentLocation: String,
    private val vm: AppViewModel,
    private val showCart: MutableState<Boolean>,
    private val editing: MutableState<StorageItem?>
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(pad: PaddingValues) {
        // The incoming padding wraps the column, and the 16 dp content padding sits inside it.
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (shopping.isNotEmpty()) {
                item { ShoppingCartSection(shopping, showCart) }
            }
            // An empty inStock still shows the empty section even when the cart section appears
            // above it.
            if (inStock.isEmpty()) {
                item { EmptyStockSection(currentLocation) }
            } else {
                // Keying by item id keeps each row's state with its item as the list changes, and
                // duplicate ids would make LazyColumn throw.
                items(inStock.size, key = { inStock[it].id }) { idx ->
                    StockItemRow(inStock[idx], editing, vm)
                }
            }
        }
    }
}
