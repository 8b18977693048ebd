/*
 * Provides the collection screen's top bar actions as a RowScope content lambda: a text action
 * that starts adding an item, and a settings icon button.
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

internal class CollectionScreenTopBarActions(
    private val onSettings: () -> Unit,
    private val showAdd: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // This action only sets showAdd to true, and nothing in this class sets it back to false.
        TopBarAction(
            label = "Tilf\u00f8j",
            onClick = {
                showAdd.value = true
            },
        )
        // A click is passed straight to the caller's onSettings callback.
        IconButton(
            onClick = onSettings,
            content = {
                Icon(Icons.Filled.Settings, contentDescription = null)
            },
        )
    }
}
