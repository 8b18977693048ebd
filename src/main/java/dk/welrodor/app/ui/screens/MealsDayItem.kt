/*
 * Draws one day of the meal plan as a full-width card and leaves the inner layout to
 * MealsDayCardContent. The three MutableState holders are passed on as the same objects, so any
 * value the content writes to them is seen by whoever built this item.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.MealPlan
import dk.welrodor.app.util.Dates
import java.time.LocalDate

// item { ... } for one day; today's card is highlighted
internal class MealsDayItem(private val day: LocalDate, private val dayPlans: List<MealPlan>, private val pickingDay: MutableState<LocalDate?>, private val dishById: Map<Int, Dish>, private val viewingDish: MutableState<Dish?>, private val vm: AppViewModel, private val deletePlanId: MutableState<Int?>): @Composable (LazyItemScope) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope) {
    // LocalDate equality compares only year, month and day, so the time of day plays no part in
    // the highlight.
    val isToday = day == Dates.today()
    // Today gets primaryContainer as its container colour and every other day gets surface.
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = if (isToday) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)) {
      // this@Card hands over the card's ColumnScope, so the content can use column-scoped
      // modifiers.
      MealsDayCardContent(dayPlans, day, pickingDay, dishById, viewingDish, vm, deletePlanId, this@Card)
    }
  }
}
