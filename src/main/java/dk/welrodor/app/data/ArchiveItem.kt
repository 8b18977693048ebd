/*
 * Holds one serializable entry: text, a checked flag, optional amount, unit and price, and a
 * recurring count.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx deserialization accepts input that omits any field.
 */
@Serializable
data class ArchiveItem(
    val text: String = "",
    val checked: Boolean = false,
    val amount: Double? = null,
    val unit: String? = null,
    val price: Double? = null,
    val recurring: Int = 0
)
