/*
 * Serializable member record; every field defaults, so JSON without some keys still decodes.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: Int = 0,
    val userId: Int = 0,
    val name: String = "",
    val color: String? = null,
    val hasOwnPage: Int = 0,
    val scheduleMode: String = "text",
    val createdAt: Long? = null
)
