/*
 * Two read-only dialogs for a dish: one shows its image and ingredient lines, and the other shows
 * its recipe text. DishViewDialog changes no state itself and only reports button presses through
 * its callbacks, so the caller decides when it closes, whether editing starts and whether the
 * recipe dialog opens. RecipeDialog needs only the dish and a dismiss callback.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.DishItem
import dk.welrodor.app.ui.resolveImageUrl

/** Viser en ret med billede og ingredienser; "Rediger" kun når [onEdit] er givet. */
@Composable
fun DishViewDialog(
    vm: AppViewModel,
    dish: Dish,
    items: List<DishItem>,
    onDismiss: () -> Unit,
    onEdit: (() -> Unit)?,
    onRecipe: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Luk") } },
        dismissButton = {
            Row {
                // The recipe button is hidden when the recipe is null, empty or whitespace only,
                // the same cases in which RecipeDialog shows its placeholder text.
                if (!dish.recipe.isNullOrBlank()) TextButton(onClick = onRecipe) { Text("Opskrift") }
                if (onEdit != null) TextButton(onClick = onEdit) { Text("Rediger") }
            }
        },
        title = { Text(dish.name) },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A null or blank image path skips the picture entirely; otherwise the stored path
                // is resolved against the view model's base URL before loading.
                if (!dish.image.isNullOrBlank()) {
                    AsyncImage(
                        model = resolveImageUrl(vm.baseUrl, dish.image),
                        contentDescription = dish.name,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The placeholder only replaces an empty list; the sorted loop below then draws
                // nothing.
                if (items.isEmpty()) {
                    Text("Ingen ingredienser.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Lines are shown in sortOrder, not in the order of items, and are sorted again on
                // every recomposition.
                items.sortedBy { it.sortOrder }.forEach { item ->
                    Row(Modifier.fillMaxWidth()) {
                        Text(item.name, Modifier.weight(1f))
                        // listOfNotNull drops a missing amount or unit, so amount null with unit
                        // "tsk" shows just "tsk", and when both are null the text is empty; a
                        // present amount is formatted by formatAmount before the unit is appended
                        // after one space.
                        Text(
                            listOfNotNull(item.amount?.let(::formatAmount), item.unit).joinToString(" "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/** Rettens opskrift i sin egen dialog. */
@Composable
fun RecipeDialog(dish: Dish, onDismiss: () -> Unit) {
    // Null and blank recipes both fall back to the placeholder, and the text is capped at 480 dp
    // high and scrolls beyond that.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Luk") } },
        title = { Text(dish.name) },
        text = {
            Text(
                dish.recipe?.takeIf { it.isNotBlank() } ?: "Ingen opskrift.",
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
            )
        },
    )
}
