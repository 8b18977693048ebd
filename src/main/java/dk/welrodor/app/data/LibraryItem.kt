/*
 * Serializable named item with an id and an optional unit; every field has a default, so decoding
 * may omit any of them.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LibraryItem(
    val id: Int = 0,
    val name: String = "",
    val unit: String? = null,
)
