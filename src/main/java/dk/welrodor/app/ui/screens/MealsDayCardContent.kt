/*
 * Renders one day of the meal plan from caller-owned state, and it changes nothing itself. It
 * writes to the MutableState holders it is given: pickingDay, viewingDish and deletePlanId. The
 * caller reads those holders to open a picker, a dish view or a delete step. Each MealPlan becomes
 * one row, and its dish is looked up in dishById by dishId. A missing dish still gets a row with
 * fallback text and a placeholder tile.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.MealPlan
import dk.welrodor.app.ui.resolveImageUrl
import dk.welrodor.app.util.Dates

import java.time.LocalDate

/** Content of one day card: the day header with a pick button and the planned dishes below it. */
@Composable
internal fun MealsDayCardContent(
    dayPlans: List<MealPlan>,
    day: LocalDate,
    pickingDay: MutableState<LocalDate?>,
    dishById: Map<Int, Dish>,
    viewingDish: MutableState<Dish?>,
    vm: AppViewModel,
    deletePlanId: MutableState<Int?>,
    scope: ColumnScope,
) {
    Column(Modifier.padding(12.dp)) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Dates.weekdayIndex(day) picks the entry in Dates.dayNames, and only the first
            // character is upper-cased, so the rest of the name is kept as stored.
            val weekday = Dates.dayNames[Dates.weekdayIndex(day)].replaceFirstChar { it.uppercase() }
            Text(
                weekday,
                color = if (day == Dates.today()) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                "${day.dayOfMonth}.",
                color = if (day == Dates.today()) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // remember(day) keeps the same click lambda across recompositions until day changes.
            // Clicking only records the day in pickingDay for the caller to act on.
            TextButton(onClick = remember(day) { { pickingDay.value = day } }) {
                Text("Vælg ret")
            }
        }
        // An empty dayPlans list shows a single hint line instead of rows.
        if (dayPlans.isEmpty()) {
            Text(
                "Ingen ret planlagt",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Plans render in list order, one row each, so two plans for the same dish show as two
            // rows.
            for (plan in dayPlans) {
                // clip comes before border and background, so both follow the rounded shape.
                // clickable comes before the inner padding, so the padded area also reacts to
                // taps.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.outline.copy(alpha = 0.28f),
                            RoundedCornerShape(10.dp),
                        )
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
                        .clickable(onClick = remember(dishById, plan) {
                            { dishById[plan.dishId]?.let { viewingDish.value = it } }
                        })
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // dish is null when plan.dishId has no entry in dishById. In that case the row
                    // click does nothing and the name falls back to the text below.
                    val dish = dishById[plan.dishId]
                    // isNullOrBlank is true for a null dish, a null image and a blank image alike.
                    // All three cases take the placeholder branch, so resolveImageUrl only gets a
                    // non-blank image.
                    if (!dish?.image.isNullOrBlank()) {
                        AsyncImage(
                            model = resolveImageUrl(vm.baseUrl, dish?.image),
                            contentDescription = dish?.name,
                            modifier = Modifier.size(32.dp).clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Placeholder tile when the dish has no image
                        Box(
                            Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("\uD83C\uDF7D", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // Keeps an 8dp gap between the 32dp image or tile and the name.
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) lets the name take all remaining width, which pins the delete
                    // button to the row's end.
                    Text(
                        dish?.name ?: "Slettet ret",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Clicking only stores the plan's id in deletePlanId, and the caller does the
                    // deletion. remember(plan) gives each row its own stable lambda.
                    IconButton(onClick = remember(plan) { { deletePlanId.value = plan.id } }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
        }
    }
}
