/*
 * Supplies the actions for a top bar row: an optional labelled action bound to onOpenDishes, then
 * a settings icon button that is always shown.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import dk.welrodor.app.ui.TopBarAction

// WelrodorTopBar actions
internal class MealsTopBarActions(private val onOpenDishes: (() -> Unit)?, private val onSettings: () -> Unit): @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(scope: RowScope) {
    // A null onOpenDishes leaves only the settings button. The private val lets the null check
    // smart-cast it.
    if (onOpenDishes != null) {
      TopBarAction("Retter", onOpenDishes)
    }
    IconButton(onClick = onSettings) {
      Icon(Icons.Filled.Settings, contentDescription = "Indstillinger")
    }
  }
}
