/*
 * Emits the dishes screen's top-bar actions. Two text actions set the shared showParts and showAdd
 * flags to true for the owning screen to observe, and a settings icon button calls onSettings.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.welrodor.app.ui.TopBarAction

/** Top-bar action row: ingredient library, add-dish and settings
 *  affordances. */
internal class DishesScreenTopBarActions(
    private val onSettings: () -> Unit,
    private val showParts: MutableState<Boolean>,
    private val showAdd: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Each action only sets its flag to true, and nothing in this class resets it.
        TopBarAction("Ingredienser", { showParts.value = true })
        TopBarAction("Ny ret", { showAdd.value = true })
        IconButton(onClick = onSettings) {
            // The string is the icon's content description for accessibility.
            Icon(Icons.Default.Settings, "Indstillinger")
        }
    }
}
