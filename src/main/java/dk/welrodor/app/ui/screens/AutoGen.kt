/*
 * Lets the user tick the meat they have, with amounts, and any optional sides, asks AutoGen for a
 * list of dishes shown one per weekday, and writes that list into the meal plan of a page.
 * AutoGenDialog keeps all choices in remembered Compose state. The suggest button passes them to
 * AutoGen.generate, together with the last-use dates that recentFor finds in the 14 days before
 * the chosen week. Each row's ↻ button swaps one dish in place through reroll. The items still to
 * buy go to MissingTransferDialog, which adds the ticked ones to an existing or a new list.
 */
package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.AddMissingItems
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.MealPart
import dk.welrodor.app.data.TodoList
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.util.AutoGen
import dk.welrodor.app.util.AutoGenMeat
import dk.welrodor.app.util.AutoGenMissing
import dk.welrodor.app.util.AutoGenResult
import dk.welrodor.app.util.Dates
import java.time.LocalDate
import java.time.temporal.WeekFields
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ---- Generering af madplan fra købte kødvarer --------------------------------

/** Ugedagene, som forslagene vises under – i rækkefølge fra mandag. */
private val autoGenDays = listOf("Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag", "Lørdag", "Søndag")

/**
 * Dialog that builds a suggestion and commits it with repo.planMeals, then closes through
 * onDismiss. Picks survive recomposition but not dismissal, because they live in remember. Ticking
 * meat puts an entry in meatAmounts, so a key in that map means checked. Suggesting replaces
 * result and resets offeredDishIds. Changing the week only affects later suggest or reroll calls,
 * plus the date handed to the transfer dialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AutoGenDialog(vm: AppViewModel, pageId: Int, weekStart: LocalDate, onDismiss: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Parts of any kind other than "meat" or "side" appear in neither picker, but they still go in
    // full to AutoGen.generate, reroll and missingFor.
    val parts = state.tables.mealParts
    val meats = parts.filter { it.kind == "meat" }
    val sides = parts.filter { it.kind == "side" }

    var meatAmounts by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var selectedSides by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var result by remember { mutableStateOf<AutoGenResult?>(null) }
    var listId by remember { mutableStateOf(state.lists.firstOrNull()?.id) }
    // Normalised to the start of its week once, on first composition. The ‹ › buttons then step it
    // by whole weeks, so it stays on the same weekday.
    var selectedWeek by remember { mutableStateOf(Dates.startOfWeek(weekStart)) }
    // Dish ids already shown for this suggestion. reroll reads this set to avoid offering a dish
    // twice, and a new suggestion resets it.
    var offeredDishIds by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var showMissingTransfer by remember { mutableStateOf(false) }
    val planBringRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val generated = result ?: return@Button
                    val dishIds = generated.items.map { it.dish.id }
                    vm.repo.planMeals(pageId, selectedWeek, dishIds)
                    onDismiss()
                },
                enabled = result?.items?.isNotEmpty() == true,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A), contentColor = Color.White),
            ) { Text("Læg i madplan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuller") } },
        title = { Text("Foreslå madplan") },
        text = {
            Column(Modifier.heightIn(max = 540.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Marker det kød du har (og evt. tilbehør). Appen matcher med dine retter og foreslår en uge – hver ret højst én gang.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (meats.isEmpty()) {
                    Text("Ingen kød i listen endnu. Tilføj kød på en ret under Retter / Opskrifter.")
                } else {
                    Text("Kød du har", style = MaterialTheme.typography.labelLarge)
                    Column(Modifier.heightIn(max = 210.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
                        meats.forEach { part ->
                            val checked = part.id in meatAmounts
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CompactCheck(
                                    checked = checked,
                                    onCheckedChange = { isChecked ->
                                        meatAmounts = if (isChecked) meatAmounts + (part.id to (part.amount?.let { autoAmount(it) } ?: ""))
                                        else meatAmounts - part.id
                                    },
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(part.name, modifier = Modifier.weight(1f))
                                CompactAmountField(
                                    value = meatAmounts[part.id].orEmpty(),
                                    onValueChange = { next -> if (part.id in meatAmounts) meatAmounts = meatAmounts + (part.id to next) },
                                    enabled = checked,
                                )
                                part.unit?.takeIf { it.isNotBlank() }?.let {
                                    Spacer(Modifier.width(4.dp)); Text(it, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }

                if (sides.isNotEmpty()) {
                    Text("Tilbehør (valgfrit)", style = MaterialTheme.typography.labelLarge)
                    Column(Modifier.heightIn(max = 120.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            sides.forEach { part ->
                                val checked = part.id in selectedSides
                                // Toggles the side's id in selectedSides. The set is read only
                                // when suggesting or rerolling.
                                FilterChip(selected = checked, onClick = { selectedSides = if (checked) selectedSides - part.id else selectedSides + part.id }, label = { Text(part.name) })
                            }
                        }
                    }
                }

                // Runs the generator on all dishes, with the ticked meats parsed by
                // selectedMeatChoices. It then records every suggested id as offered, so later
                // rerolls skip them.
                Button(
                    onClick = {
                        result = AutoGen.generate(
                            state.dishes,
                            state.tables.dishItems,
                            parts,
                            selectedMeatChoices(meats, meatAmounts),
                            selectedSides,
                            // hvornår er retterne senest brugt på siden i de 14 dage før ugen?
                            recentFor(state, pageId, selectedWeek),
                        )
                        offeredDishIds = result!!.items.map { it.dish.id }.toSet()
                        scope.launch {
                            // The wait gives Compose time to recompose with the new rows, so that
                            // the requester attached to row 0 is laid out before bringIntoView
                            // scrolls the dialog to the plan.
                            delay(350)
                            planBringRequester.bringIntoView()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Foreslå uge") }
                Text("Forslag til:", style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { selectedWeek = selectedWeek.minusWeeks(1) }) { Text("‹", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
                    Text(Dates.weekLabel(selectedWeek), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    IconButton(onClick = { selectedWeek = selectedWeek.plusWeeks(1) }) { Text("›", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
                }
                // Row i gets weekday i from autoGenDays. Past the seventh row the label is empty,
                // through getOrNull and orEmpty.
                result?.let { generated ->
                    generated.items.forEachIndexed { i, item ->
                        Row(
                            modifier = if (i == 0) Modifier.bringIntoViewRequester(planBringRequester) else Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Fixed 74 dp width so the dish names line up whatever the length of
                            // the weekday name.
                            Text(
                                autoGenDays.getOrNull(i).orEmpty(),
                                modifier = Modifier.width(74.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(item.dish.name, fontWeight = FontWeight.Medium)
                                item.meatName?.let { meatName ->
                                    Text(buildString {
                                        append(meatName)
                                        // The amount is shown only when one is set. Green means
                                        // the item is marked covered, red means it is not.
                                        item.meatAmount?.let { amount -> append(" "); append(autoAmount(amount)); append(" "); append(item.meatUnit.orEmpty()) }
                                    }, color = if (item.covered) Color(0xFF16A34A) else Color(0xFFDC2626), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            // Passes the current state values and two setters, so reroll can
                            // update result and offeredDishIds without holding Compose state
                            // itself.
                            IconButton(onClick = {
                                reroll(
                                    allParts = parts,
                                    result = result, state = state, meats = meats, meatAmounts = meatAmounts,
                                    selectedSides = selectedSides, selectedWeek = selectedWeek, pageId = pageId,
                                    offeredDishIds = offeredDishIds, index = i,
                                    updateOffered = { offeredDishIds = it }, updateResult = { result = it },
                                )
                            }) { Text("↻") }
                        }
                    }
                    // Example: 5 suggested dishes leave "+ 2 dag(e)" for the user to plan by hand.
                    if (generated.items.size < 7) {
                        Text("+ ${7 - generated.items.size} dag(e) uden ret – planlæg dem selv.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    generated.overskud.forEach {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    Text("Mangler at blive købt", style = MaterialTheme.typography.labelLarge)
                    if (generated.missing.isEmpty()) {
                        Text("Alt i ugen er dækket.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    } else {
                        generated.missing.forEach {
                            Text(buildString {
                                // Missing items read amount, unit, name. With no amount, only the
                                // name is printed.
                                it.amount?.let { amount -> append(autoAmount(amount)); append(" "); append(it.unit.orEmpty()); append(" ") }
                                append(it.name)
                            }, style = MaterialTheme.typography.bodySmall)
                        }
                        Button(
                            onClick = { showMissingTransfer = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Tilføj til indkøbsliste") }
                    }
                }
            }
        },
    )

    // New lists land on the first page of type "list". When there is no such page, the meal page's
    // own id is used instead.
    if (showMissingTransfer) {
        result?.missing?.let { missingItems ->
            MissingTransferDialog(
                vm = vm,
                missing = missingItems,
                lists = state.lists,
                listPageId = state.pages.firstOrNull { it.type == "list" }?.id ?: pageId,
                date = selectedWeek,
                onDismiss = { showMissingTransfer = false },
            )
        }
    }
}

/**
 * Second dialog listing the missing items. Every item starts ticked. The confirm button adds the
 * ticked ones either to a chosen existing list or to a new list created under listPageId.
 */
@Composable
private fun MissingTransferDialog(
    vm: AppViewModel,
    missing: List<AutoGenMissing>,
    lists: List<TodoList>,
    listPageId: Int,
    date: LocalDate,
    onDismiss: () -> Unit,
) {
    // Default name for a new list, taken from the suggested week. It is also the fallback when the
    // typed name is blank after trimming.
    val defaultName = shoppingListName(date)
    var newList by remember { mutableStateOf(true) }
    var listId by remember { mutableStateOf(lists.firstOrNull()?.id) }
    var listName by remember { mutableStateOf(defaultName) }
    // Holds indices into missing rather than names, so two missing items with the same name can be
    // ticked on their own.
    var selected by remember { mutableStateOf(missing.indices.toSet()) }
    val items = missing.filterIndexed { index, _ -> index in selected }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val triples = items.map { Triple(it.name, it.amount, it.unit) }
                    if (!newList) {
                        // Adding to an existing list runs AddMissingItems through vm.repo.launch,
                        // using that list's own page id. A new list goes to addItemsToNewList
                        // under listPageId.
                        lists.find { it.id == listId }?.let { list ->
                            vm.repo.launch { AddMissingItems(triples, vm.repo, list.id, list.pageId)() }
                        }
                    } else {
                        vm.repo.addItemsToNewList(listName.trim().ifBlank { defaultName }, listPageId, triples)
                    }
                    onDismiss()
                },
                enabled = items.isNotEmpty() && (if (newList) listName.isNotBlank() else listId != null),
            ) { Text("Tilføj ${items.size}") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuller") } },
        title = { Text("Tilføj til indkøbsliste") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Fjern det, du ikke vil have på indkøbssedlen.", style = MaterialTheme.typography.labelMedium)
                missing.forEachIndexed { index, item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CompactCheck(
                            checked = index in selected,
                            onCheckedChange = { _ -> selected = if (index in selected) selected - index else selected + index },
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(item.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        Text(
                            listOfNotNull(item.amount?.let { amount -> autoAmount(amount) }, item.unit).joinToString(" "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                Text("Tilføj til liste", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // Scrolls sideways, so a long row of list chips never wraps.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top, modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    FilterChip(selected = newList, onClick = { newList = true }, label = { Text("Ny liste") })
                    lists.forEach { list ->
                        FilterChip(selected = !newList && listId == list.id, onClick = { newList = false; listId = list.id }, label = { Text(list.name) })
                    }
                }
                // The name field appears only while "Ny liste" is chosen. Picking an existing list
                // hides it but keeps the typed text.
                if (newList) AppTextField(listName, { listName = it }, label = { Text("Navn på liste") }, singleLine = true)
            }
        },
    )
}

/**
 * Finds, for each dish on this page, the latest day it was planned within the 14 days before date,
 * and returns it as ISO text keyed by dish id. Example: date is a Monday and a dish was planned 10
 * days and 3 days earlier, so the later of the two days is kept. Plans with no date, an unparsable
 * date or no dish are skipped.
 */
private fun recentFor(state: UiState, pageId: Int, date: LocalDate): Map<Int, String> {
    // Both ends of the range are inclusive: day −14 counts, and so does day −1. Plans on date
    // itself or later are left out.
    val startRange = date.minusDays(14)
    val endRange = date.minusDays(1)
    val res = mutableMapOf<Int, String>()
    state.tables.mealPlans
        .filter { it.pageId == pageId }
        .mapNotNull { plan ->
            val day = plan.date?.let(Dates::parse) ?: return@mapNotNull null
            if (day.isBefore(startRange) || day.isAfter(endRange)) return@mapNotNull null
            plan.dishId?.let { dishId -> dishId to day }
        }
        .forEach { (dishId, day) ->
            val prev = res[dishId]
            // A stored value is parsed back to compare. Only a strictly later day replaces it, so
            // duplicates on the same day change nothing.
            val prevDay = prev?.let { Dates.parse(it) ?: day }
            if (prevDay == null || day > prevDay) res[dishId] = Dates.iso(day)
        }
    return res
}

/** Bytter retten på plads [index] ud med en ret, der ikke allerede er foreslået. */
private fun reroll(
    allParts: List<MealPart>,
    result: AutoGenResult?,
    state: UiState,
    meats: List<MealPart>,
    meatAmounts: Map<Int, String>,
    selectedSides: Set<Int>,
    selectedWeek: LocalDate,
    pageId: Int,
    offeredDishIds: Set<Int>,
    index: Int,
    updateOffered: (Set<Int>) -> Unit,
    updateResult: (AutoGenResult) -> Unit,
) {
    // Does nothing without a result. It also returns silently when no other dish exists or nothing
    // new comes back.
    result ?: return
    val replacedId = result.items.getOrNull(index)?.dish?.id
    // Example: items [A, B, C] and index 1 give replacedId B and kept [A, C]. The candidates then
    // exclude A, B and C, so the new dish can never repeat one that is still shown.
    val kept = result.items.filterIndexed { idx, _ -> idx != index }
    val existingIds = kept.map { it.dish.id }.toSet()
    val candidateDishes = state.dishes.filter { it.id != replacedId && it.id !in existingIds }.takeIf { it.isNotEmpty() } ?: return
    val altchoices = selectedMeatChoices(meats, meatAmounts)
    val regenerated = AutoGen.generate(candidateDishes, state.tables.dishItems, allParts, altchoices,
        selectedSides, recentFor(state, pageId, selectedWeek))
    // undgå samme kød som nabodagene
    val skipMeatNames = listOfNotNull(kept.getOrNull(index - 1)?.meatName, kept.getOrNull(index)?.meatName).toSet()
    var offered = offeredDishIds
    // When every regenerated dish has already been offered, the offered set shrinks to the dishes
    // still shown, and the filter runs again. Rerolling one slot can therefore cycle back through
    // earlier alternatives.
    val fresh = regenerated.items.filter { it.dish.id !in offered }.ifEmpty {
        offered = kept.map { it.dish.id }.toSet()
        updateOffered(offered)
        regenerated.items.filter { it.dish.id !in offered }
    }.takeIf { it.isNotEmpty() } ?: return
    // Takes the first fresh dish whose meat differs from both neighbours, or one with no meat. If
    // none fits, it takes the first fresh dish anyway.
    val diverseFirst = fresh.firstOrNull { it.meatName == null || it.meatName !in skipMeatNames } ?: fresh.first()
    updateOffered(offered + diverseFirst.dish.id)
    val newItems = kept.toMutableList().apply {
        // The clamp keeps the insert in range. When the last row is rerolled, index equals the
        // size of kept, so the dish is appended.
        add(index.coerceAtMost(size), diverseFirst)
    }
    val newChoices = selectedMeatChoices(meats, meatAmounts)
    val newSide = allParts.filter { it.kind == "side" && it.id in selectedSides }
    // Only items and missing are rebuilt, with missingFor over the new list. Other fields such as
    // overskud come unchanged from the previous result.
    updateResult(result.copy(items = newItems, missing = AutoGen.missingFor(newItems, newChoices, newSide, allParts)))
}

/**
 * Keeps the order of meats, not the order of the map. A comma counts as a decimal point, so "1,5"
 * parses to 1.5. Blank or unparsable text still selects the meat, with a null amount.
 */
private fun selectedMeatChoices(meats: List<MealPart>, meatAmounts: Map<Int, String>): List<AutoGenMeat> {
    return meats.filter { it.id in meatAmounts }.map {
        AutoGenMeat(it, meatAmounts[it.id]?.replace(',', '.')?.toDoubleOrNull())
    }
}

@Composable
private fun CompactAmountField(value: String, onValueChange: (String) -> Unit, enabled: Boolean) {
    // Accepts any text despite the decimal keyboard. Text that does not parse simply becomes a
    // null amount in selectedMeatChoices.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .width(66.dp)
            .height(30.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 5.dp),
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn in the same Box before inner, so the typed text sits
                // over it. It disappears once the value is non-blank.
                if (value.isBlank()) {
                    Text("Mængde", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                inner()
            }
        },
    )
}

/**
 * Small 18 dp checkbox. The whole box is clickable and reports the negated state.
 */
@Composable private fun CompactCheck(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
            .border(1.5.dp, if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, RoundedCornerShape(4.dp))
            .clickable { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/**
 * Whole numbers drop the fraction, and others use a comma. Examples: 2.0 becomes "2", 1.5 becomes
 * "1,5". The output parses back in selectedMeatChoices.
 */
private fun autoAmount(d: Double): String =
    if (d % 1.0 == 0.0) d.toInt().toString() else d.toString().replace('.', ',')

/**
 * ISO week of the week-based year, with weeks starting Monday and week 1 holding the first
 * Thursday. Days in early January can therefore belong to week 52 or 53.
 */
private fun weekNumber(date: LocalDate): Int {
    return WeekFields.ISO.weekOfWeekBasedYear().getFrom(date).toInt()
}
