/*
 * Supplies the storage top bar's trailing actions: a labelled add action that only sets the
 * caller-owned showAdd flag to true, and a settings icon that calls onSettings. Resetting showAdd
 * when the add UI closes is left to the caller.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dk.welrodor.app.ui.TopBarAction

/** Top bar actions: add a storage item and open the settings. */
@Composable
internal fun RowScope.LegacyStorageTopBarActions(
    onSettings: () -> Unit,
    showAdd: MutableState<Boolean>,
) {
    TopBarAction("Tilføj", { showAdd.value = true })
    // With a null contentDescription, this icon gives screen readers no label of its own.
    IconButton(
        onClick = onSettings,
        content = { Icon(Icons.Outlined.Settings, contentDescription = null) },
    )
}
