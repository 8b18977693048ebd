/*
 * Serializable record with id, kind, name, optional amount and unit, and a noTransfer integer;
 * every field has a default, so decoding may omit any.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MealPart(
    val id: Int = 0,
    val kind: String = "",
    val name: String = "",
    val amount: Double? = null,
    val unit: String? = null,
    val noTransfer: Int = 0,
)
