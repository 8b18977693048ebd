package dk.welrodor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Rå bruger-række. */
@Serializable
data class UserRow(
    val id: Int = 0,
    val username: String = "",
    val email: String? = null,
    @SerialName("is_admin") val isAdmin: Int = 0,
    @SerialName("is_super") val isSuper: Int = 0,
    @SerialName("created_at") val createdAt: Long = 0,
)
