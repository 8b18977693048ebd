/*
 * Shows a week of meal-plan entries for one page and lets the user step between weeks and add,
 * view or remove a dish per day. Data comes from vm.state, and the screen keeps its own remembered
 * state saying which dialog is open. Day rows set that state through shared MutableState holders,
 * and the dialogs composed after the Scaffold read it. All writes go through vm.repo on the
 * "meal_plans" table, each record keyed by pageId and the ISO date string from Dates.iso.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.rec
import dk.welrodor.app.ui.ConfirmDeleteDialog
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.util.Dates
import java.time.LocalDate
import java.time.temporal.WeekFields

/**
 * Madplan / Ugeplan for one page: a week starting on Monday, each day with one dish.
 *  - Tap a day without a dish → picker over the existing dishes; tap a day with a dish → view it.
 *  - "Automatisk ugeplan" opens the auto-generation dialog, "Indkøbsliste" the week's shopping list.
 */
@Composable
fun MealsScreen(vm: AppViewModel, pageId: Int, title: String = "Madplan", onOpenDishes: (() -> Unit)? = null, onSettings: () -> Unit = {}) {
    // Collecting the repository state here recomposes the screen whenever a save or delete changes
    // it, so the list updates without a manual refresh.
    val state by vm.state.collectAsStateWithLifecycle()

    // The shown week is remembered across recompositions, and the arrows only ever move it by 7
    // days, so it keeps the weekday of the computed start.
    var weekStart by remember { mutableStateOf(Dates.startOfWeek(Dates.today())) }
    // The MutableState holder itself is passed to MealsDayItem so a day row can set it, while
    // pickerFor reads and clears the same value here. A non-null day opens the picker.
    val pickingDay = remember { mutableStateOf<LocalDate?>(null) }
    var pickerFor by pickingDay

    var showAutoMenu by remember { mutableStateOf(false) }
    var showShopping by remember { mutableStateOf(false) }
    // Holds the plan record id a day row asked to delete. A non-null value opens the confirmation
    // dialog further down.
    val deletePlanId = remember { mutableStateOf<Int?>(null) }
    var deleteId by deletePlanId
    // Set by a day row to open DishViewDialog for that dish, using the same shared-holder pattern
    // as pickingDay.
    val viewingDishState = remember { mutableStateOf<Dish?>(null) }
    var viewingDish by viewingDishState
    // Set from the dish view's recipe callback, so both dialogs can be open at once. RecipeDialog
    // is composed later and so draws above the dish view.
    var recipeDish by remember { mutableStateOf<Dish?>(null) }

    // Holds every plan of this page across all weeks. Each day row later narrows it by comparing
    // date strings.
    val plans = state.tables.mealPlans.filter { it.pageId == pageId }
    val dishes = state.dishes
    // When ids repeat, associateBy keeps the last dish with that id.
    val dishById = dishes.associateBy { it.id }

    Scaffold(
        topBar = {
            WelrodorTopBar(
                title = title,
                actions = { MealsTopBarActions(onOpenDishes, onSettings)(this) },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { weekStart = weekStart.minusDays(7) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Forrige uge")
                }
                // The label uses the ISO week of weekStart alone. Around New Year that week can be
                // week 1 of the next year or the last week of the previous one.
                Text(
                    "Uge ${isoWeekOf(weekStart)}",
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { weekStart = weekStart.plusDays(7) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Næste uge")
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = { showAutoMenu = true }, modifier = Modifier.weight(1f)) {
                    Text("Automatisk ugeplan")
                }
                OutlinedButton(onClick = { showShopping = true }, modifier = Modifier.weight(1f)) {
                    Text("Indkøbsliste")
                }
            }
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The seven consecutive dates give unique ISO-string keys. A plan shows on a day
                // only if its stored date equals Dates.iso(day) exactly.
                items((0L until 7L).map { weekStart.plusDays(it) }, key = { Dates.iso(it) }) { day ->
                    MealsDayItem(day, plans.filter { it.date == Dates.iso(day) }, pickingDay, dishById, viewingDishState, vm, deletePlanId)(this)
                }
            }
        }
    }

    // Picking saves a new record with this page, the day's ISO date and the dish id, then closes
    // the picker. Dismissing only closes it.
    pickerFor?.let { forDay ->
        DishPickerDialog(
            day = forDay,
            dishes = dishes,
            onDismiss = { pickerFor = null },
            onPick = { dish ->
                vm.repo.save("meal_plans", rec("pageId" to pageId, "date" to Dates.iso(forDay), "dishId" to dish.id))
                pickerFor = null
            },
        )
    }

    if (showAutoMenu) {
        // The currently shown weekStart is passed in, so generation works on the week on screen.
        AutoGenDialog(vm, pageId, weekStart, { showAutoMenu = false })
    }

    // The items passed in are the dishItems rows whose dishId matches the viewed dish.
    viewingDish?.let { dish ->
        val items = state.tables.dishItems.filter { it.dishId == dish.id }
        DishViewDialog(vm, dish, items, { viewingDish = null }, null, { recipeDish = dish })
    }

    recipeDish?.let { dish -> RecipeDialog(dish, { recipeDish = null }) }

    // Confirming deletes the plan record by id and then clears the id. Dismissing clears it
    // without deleting anything.
    deleteId?.let { id ->
        ConfirmDeleteDialog(
            title = "Fjern ret fra madplan?",
            text = "Retten fjernes fra denne dag.",
            onConfirm = { vm.repo.delete("meal_plans", id); deleteId = null },
            onDismiss = { deleteId = null },
        )
    }

    if (showShopping) {
        // This also receives the shown weekStart, so the list covers the week on screen.
        WeekShoppingDialog(vm, pageId, weekStart, { showShopping = false })
    }
}

/** Pick the dish for [day] from the existing dishes. */
@Composable
private fun DishPickerDialog(day: LocalDate, dishes: List<Dish>, onDismiss: () -> Unit, onPick: (Dish) -> Unit) {
    // The only button closes the dialog, and choosing happens by tapping a row. Callers close it
    // from onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Luk") } },
        title = { Text("Vælg ret · ${Dates.format(day)}") },
        text = {
            if (dishes.isEmpty()) {
                // With no dishes there is nothing to list, so a hint replaces the list.
                Text("Der er ingen retter endnu. Tilføj dem under Retter / Opskrifter.")
            } else {
                // The max height gives the lazy list a bounded size inside the dialog and keeps it
                // scrollable.
                LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                    // Rows are ordered by id, and the ids are used as keys, so they must be unique
                    // because LazyColumn does not accept duplicate keys.
                    val sorted = dishes.sortedBy { it.id }
                    items(
                        sorted.size,
                        key = { sorted[it].id },
                    ) { DishPickerItem(sorted, onPick)(this, it) }
                }
            }
        },
    )
}

/** ISO-8601 week number of [date]. */
private fun isoWeekOf(date: LocalDate): Int = WeekFields.ISO.weekOfWeekBasedYear().getFrom(date).toInt()
