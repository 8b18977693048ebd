/*
 * Builds the storage screen's top bar from shared state. Navigating up clears the selected
 * location, "+ ny enhed" opens the add-item dialog through showAddItemState, and the settings
 * button calls onSettings.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dk.welrodor.app.ui.TopBarAction
import dk.welrodor.app.ui.WelrodorTopBar

/**
 * Top bar of the storage screen.
 *
 * Navigating up clears the selected location; the actions open the
 * "add item" dialog and the settings.
 */
class StorageTopBarContent(
    private val currentLocation: String,
    private val locationState: MutableState<String?>,
    private val onSettings: () -> Unit,
    private val showAddItemState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This has no remember keys, so the lambda from the first composition is kept; it only
        // writes the state object it captured.
        val onNavigateUp = remember { { locationState.value = null } }
        WelrodorTopBar(
            currentLocation,
            onNavigateUp,
            {
                // Also created once, and it sets the flag that shows the add-item dialog.
                val onAddItem = remember { { showAddItemState.value = true } }
                TopBarAction("+ ny enhed", onAddItem)
                IconButton(onClick = onSettings) {
                    Icon(Icons.Filled.Settings, contentDescription = "Indstillinger")
                }
            },
        )
    }
}
