/*
 * Supplies two icon buttons for a top bar row. One asks the view model to refresh, and the other
 * runs the caller's settings callback.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import dk.welrodor.app.AppViewModel

// Top bar actions: refresh and open settings.
internal class TopBarActions(
    private val vm: AppViewModel,
    private val onSettings: () -> Unit
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // The lambda defers vm.refresh() until the button is clicked rather than calling it during
        // composition.
        IconButton(onClick = { vm.refresh() }) {
            Icon(Icons.Default.Refresh, contentDescription = null)
        }
        IconButton(onClick = onSettings) {
            Icon(Icons.Default.Settings, contentDescription = null)
        }
    }
}
