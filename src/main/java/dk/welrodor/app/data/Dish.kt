/*
 * Serializable dish record; defaults let decoding omit any field, and nullable fields start null.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Dish(
    val id: Int = 0,
    val name: String = "",
    val image: String? = null,
    val recipe: String? = null,
    val pageId: Int? = null,
)
