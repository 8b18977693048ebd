/*
 * Serializable collection entry; every field has a default, so decoding tolerates missing keys.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CollectionItem(
    val id: Int = 0,
    val name: String = "",
    val image: String? = null,
    val pageId: Int? = null,
)
