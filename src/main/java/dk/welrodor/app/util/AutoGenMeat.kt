/*
 * Pairs a meat part with its optional stock amount in the part's unit.
 */
package dk.welrodor.app.util

import dk.welrodor.app.data.MealPart

data class AutoGenMeat(val part: MealPart, val amount: Double?)
