/*
 * Describes a serializable category whose color and slug may be absent or null.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: Int = 0,
    val name: String = "",
    val color: String? = null,
    val slug: String? = null,
)
