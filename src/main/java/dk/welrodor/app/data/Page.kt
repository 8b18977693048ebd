package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Page(
    val id: Int = 0,
    val familyId: Int = 0,
    val name: String = "",
    val type: String = "list",

    val memberId: Int? = null,

    val noun: String? = null,
    val builtin: Int = 0,
    val icon: String? = null,
    val sortOrder: Int = 0,
)
