/*
 * Serializable id-and-name record whose defaults let decoding succeed when either field is absent.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StorageLocation(
    val id: Int = 0,
    val name: String = "",
)
