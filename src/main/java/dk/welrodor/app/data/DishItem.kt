/*
 * Serializable record of a named item with optional dish id, amount and unit, plus order.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any field is absent.
 */
@Serializable
data class DishItem(
    val id: Int = 0,
    val dishId: Int? = null,
    val name: String = "",
    val amount: Double? = null,
    val unit: String? = null,
    val sortOrder: Int = 0
)
