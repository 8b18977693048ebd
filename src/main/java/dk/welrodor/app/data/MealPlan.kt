/*
 * Serializable meal-plan record; every field has a default, so JSON without some keys still
 * decodes.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MealPlan(
    val id: Int = 0,
    val date: String? = null,
    val dishId: Int? = null,
    val pageId: Int? = null
)
