/*
 * Immutable, serializable record of one stored item, with its quantity, where it is kept, expiry
 * and note.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves any field
 * out.
 */
@Serializable
data class StorageItem(
    val id: Int = 0,
    val name: String = "",
    val amount: Double? = null,
    val unit: String? = null,
    val location: String? = null,
    val placement: String? = null,
    val refill: Int = 0,
    val note: String? = null,
    val expiry: String? = null,
    val pageId: Int? = null
)
