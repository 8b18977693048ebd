package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dk.welrodor.app.data.StorageItem

/**
 * Button label showing the number of items in the shopping cart: "Indkøbsvogn (N)".
 */
class CartLabel(
    private val shopping: List<StorageItem>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Counts list entries rather than quantities, so an empty cart reads "Indkøbsvogn (0)".
        Text("Indkøbsvogn (${shopping.size})")
    }
}
