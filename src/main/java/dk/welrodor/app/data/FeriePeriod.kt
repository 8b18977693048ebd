/*
 * Serializable record of a named period; every property has a default, so kotlinx.serialization
 * can decode input missing any key.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FeriePeriod(
    val id: Int = 0,
    val name: String = "",
    val startDate: String? = null,
    val endDate: String? = null,
    val memberIds: List<Int>? = null,
    val isTemplate: Int = 0
)
