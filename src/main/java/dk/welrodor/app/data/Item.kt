/*
 * A serializable data record with text, a checked flag, optional amount, unit and price, and a
 * recurring count.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them.
 */
@Serializable
data class Item(
    val id: Int = 0,
    val listId: Int? = null,
    val pageId: Int? = null,
    val text: String = "",
    val checked: Boolean = false,
    val amount: Double? = null,
    val unit: String? = null,
    val price: Double? = null,
    val recurring: Int = 0,
)
