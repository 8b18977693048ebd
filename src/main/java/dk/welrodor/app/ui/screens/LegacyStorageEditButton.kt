/*
 * Renders a text button that moves one item from the detail view into the editor. When pressed, it
 * clears the shared viewing state and puts the same item into the shared editing state.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dk.welrodor.app.data.StorageItem

internal class LegacyStorageEditButton(
    private val item: StorageItem,
    private val viewing: MutableState<StorageItem?>,
    private val editing: MutableState<StorageItem?>,
) {
    @Composable
    operator fun invoke() {
        // Close the detail view and open the editor for the same item.
        val onClick = remember(item) {
            {
                viewing.value = null
                editing.value = item
            }
        }
        TextButton(onClick = onClick) {
            Text("Rediger")
        }
    }
}
