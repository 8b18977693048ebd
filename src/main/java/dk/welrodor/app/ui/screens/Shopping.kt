/*
 * Builds a week's shopping items from the meal plan and lets the user send them to a new or
 * existing list. plannedWeekIngredients keeps the meal plans dated within the seven days from
 * weekStart and collects their dishes' ingredient lines. It drops names flagged as never-transfer
 * and merges lines that share a name. WeekShoppingDialog recomputes those rows from the view
 * model's state, shows them formatted by shoppingAmount, and on confirm passes them either to
 * AddMissingItems for a chosen list or to addItemsToNewList before dismissing.
 */
package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.AddMissingItems
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.DishItem
import dk.welrodor.app.data.MealPart
import dk.welrodor.app.data.MealPlan
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.util.Dates
import java.time.LocalDate

/** Ingredienser fra ugens planlagte retter, bortset fra varer markeret "Overfør aldrig".
 *  Samme varenavn lægges sammen. */
fun plannedWeekIngredients(
    weekStart: LocalDate,
    mealPlans: List<MealPlan>,
    dishItems: List<DishItem>,
    parts: List<MealPart>,
): List<ShoppingRow> {
    // Holds seven date strings, from weekStart to six days later; a plan matches when the first
    // ten characters of its date equal one of them, and a null date never matches.
    val week = (0..6).map { Dates.iso(weekStart.plusDays(it.toLong())) }.toSet()
    val safe = mealPlans.filter { it.date?.take(10) in week }
    val dishIds = safe.mapNotNull { it.dishId }.toSet()
    val noTransfer = parts
            .filter { it.kind == "ingredient" && it.noTransfer == 1 }
            .map { it.name.trim().lowercase() }.toSet()

    // The amount grows as same-named items merge, while the unit stays whatever the first
    // occurrence had.
    data class Agg(var amount: Double, val unit: String?)

    // LinkedHashMap keeps first-seen order, but the rows are sorted by name at the end anyway.
    val totals = LinkedHashMap<String, Agg>()
    for (item in dishItems.filter { it.dishId in dishIds }) {
        val key = item.name.trim().lowercase()
        if (key in noTransfer) continue
        // A null or blank unit becomes null, and the comparison below treats null as an empty
        // string. So "g" and "G" merge, but a later "kg" item for the same name is skipped
        // entirely rather than added as its own row.
        val unit = item.unit?.trim()?.takeIf { it.isNotBlank() }
        // A missing amount counts as 0, so it still creates the row but adds nothing to the total.
        val amount = item.amount ?: 0.0
        val agg = totals[key]
        if (agg == null) {
            totals[key] = Agg(amount, unit)
        } else if ((agg.unit ?: "").equals(unit ?: "", ignoreCase = true)) {
            // Læg mængderne sammen når enhederne matcher; ellers beholdes den første
            agg.amount += amount
        }
    }
    // Example: " Løg" 2 stk and "løg" 1.5 STK share the key "løg" and give amount 3.5 with unit
    // "stk". Totals of 0 or less become null, and others are rounded to two decimals, so 0.333
    // becomes 0.33.
    val rows = totals
        .map { (key, agg) ->
            ShoppingRow(
                name = key.split(" ").joinToString(" ") {
                    // Only the first letter of each space-separated word is uppercased; the rest
                    // stays lowercase from the key.
                    it.replaceFirstChar { c -> c.uppercase() }
                },
                amount = agg.amount
                    .takeIf { it > 0 }
                    ?.let { Math.round(it * 100) / 100.0 },
                unit = agg.unit,
            )
        }
        .sortedBy { it.name.lowercase() }
    return rows
}

/**
 * Produces a title naming the week number and the span from weekStart to six days later, using the
 * Dates formats.
 */
fun shoppingListName(weekStart: LocalDate): String {
    val start = Dates.formatShort(weekStart)
    val end = Dates.formatShort(weekStart.plusDays(6))
    return "Madplan uge ${Dates.weekNumber(weekStart)} · $start. - $end."
}

/**
 * Whole values print without decimals, so 3.0 gives "3"; other values use Double.toString with a
 * comma, so 2.5 gives "2,5".
 */
private fun shoppingAmount(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString().replace('.', ',')

/** Indkøb fra hele ugeplanen til en indkøbsliste (læg til på ny eller eksisterende). */
@Composable
fun WeekShoppingDialog(
    vm: AppViewModel,
    pageId: Int,
    weekStart: LocalDate,
    onDismiss: () -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val defaultName = shoppingListName(weekStart)
    // A new list goes to the first page of type "list", or to this meal plan page when no such
    // page exists.
    val listPageId = state.pages.firstOrNull { it.type == "list" }?.id ?: pageId
    var newList by remember { mutableStateOf(true) }
    // Starts on the first existing list, or null when there are none, which disables confirm in
    // existing-list mode.
    var targetId by remember { mutableStateOf(state.lists.firstOrNull()?.id) }
    var newName by remember { mutableStateOf(defaultName) }
    // Recomputed on each recomposition, using only meal plans that belong to this page.
    val rows = plannedWeekIngredients(
        weekStart,
        state.tables.mealPlans.filter { it.pageId == pageId },
        state.tables.dishItems,
        state.tables.mealParts,
    )

    fun submit() {
        val data = rows.map { Triple(it.name, it.amount, it.unit) }
        if (!newList) {
            // If the selected list is no longer in state, submit returns without dismissing the
            // dialog.
            val list = state.lists.find { it.id == targetId } ?: return
            vm.repo.launch { AddMissingItems(data, vm.repo, list.id, list.pageId)() }
        } else {
            // The typed name is trimmed and falls back to the default title if the result is
            // blank.
            vm.repo.addItemsToNewList(newName.trim().ifBlank { defaultName }, listPageId, data)
        }
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = ::submit, enabled = if (newList) newName.isNotBlank() else targetId != null) {
                Icon(Icons.Default.AddShoppingCart, null)
                Spacer(Modifier.width(6.dp))
                // Confirm stays enabled when there are no rows; only the label changes.
                Text(if (rows.isEmpty()) "Brug alligevel" else "Læg ${rows.size} varer på listen")
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("Annuller") } },
        title = { Text("Indkøb til ${Dates.weekLabel(weekStart)}") },
        text = {
            Column(
                Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With no rows, the target picker is hidden, so confirm uses the current
                // selection, which is initially a new list with the default name.
                if (rows.isEmpty()) {
                    Text(
                        "Ingen retter planlagt i denne uge endnu.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    Text(
                        "Varer fra ugens retter (undtagen ingredienser markeret “Overfør aldrig”).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    rows.forEach { row ->
                        Row(Modifier.fillMaxWidth()) {
                            Text(row.name, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                            // Joins the amount and unit with a space and omits either one when
                            // null, giving empty text when both are missing.
                            Text(
                                listOfNotNull(row.amount?.let(::shoppingAmount), row.unit).joinToString(" "),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Text("Tilføj til liste", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(newList, { newList = true }, label = { Text("Ny liste") })
                        state.lists.forEach { list ->
                            FilterChip(!newList && targetId == list.id, {
                                newList = false
                                targetId = list.id
                            }, label = { Text(list.name) })
                        }
                    }
                    // The name field only appears in new-list mode, which matches the enabled
                    // check on confirm.
                    if (newList) {
                        AppTextField(
                            newName, { newName = it },
                            label = { Text("Ny listes navn") }, singleLine = true,
                        )
                    }
                }
            }
        },
    )
}
