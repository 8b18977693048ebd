/*
 * Non-serializable draft line holding a name with an optional amount and unit, all defaulted.
 */
package dk.welrodor.app.data

data class DishDraftItem(
    val id: Int = 0,
    val name: String = "",
    val amount: Double? = null,
    val unit: String? = null,
)
