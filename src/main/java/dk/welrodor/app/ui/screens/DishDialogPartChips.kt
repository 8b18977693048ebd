package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.welrodor.app.data.DishDraftItem
import dk.welrodor.app.data.MealPart

/** Chip row that lets the user toggle the parts of one kind selected
 *  for a dish, followed by a chip that starts adding a part of that
 *  kind. */
internal class DishDialogPartChips(
    private val parts: List<MealPart>,
    private val kind: String,
    private val drafts: MutableState<List<DishDraftItem>>,
    private val partDialogKind: MutableState<String>,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // A part counts as selected when any draft has the same name, ignoring case, so a "Salt"
        // draft selects a "salt" part.
        parts.filter { it.kind == kind }.forEach { p ->
            val selected = drafts.value.any { it.name.equals(p.name, true) }
            FilterChip(
                selected = selected,
                onClick = { dishDialogTogglePart(drafts, p) },
                label = { DishDialogPartLabel(p)() },
            )
        }
        // This chip is never shown selected; clicking it stores this chip row's kind in
        // partDialogKind.
        FilterChip(
            onClick = { partDialogKind.value = kind },
            label = { Text("+ Tilføj") },
            selected = false,
        )
    }
}
