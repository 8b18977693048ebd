/*
 * One planned dish with its matched meat, all items, side use, whether its meat counts as covered,
 * and its last cooked date.
 */
package dk.welrodor.app.util

import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.DishItem

data class AutoGenPlanItem(
    val dish: Dish,
    val meatName: String?,
    val meatAmount: Double?,
    val meatUnit: String?,
    val items: List<DishItem>,
    val usesSide: Boolean,
    val covered: Boolean,
    val recentDate: String?,
)
