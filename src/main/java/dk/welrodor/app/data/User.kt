/*
 * Describes a serializable user record carrying role flags and family membership details.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field;
 * only memberId may be null.
 */
@Serializable
data class User(
    val id: Int = 0,
    val username: String = "",
    val email: String = "",
    val isAdmin: Boolean = false,
    val isSuper: Boolean = false,
    val familyId: Int = 0,
    val familyName: String = "",
    val familyStatus: String = "active",
    val memberId: Int? = null
)
