/*
 * Holds one named to-do list record with an optional page link, repeat settings and a sort
 * position.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so serialized input may leave out any of them.
 */
@Serializable
data class TodoList(
    val id: Int = 0,
    val name: String = "",
    val pageId: Int? = null,
    val repeat: String = "none",
    val repeatUntil: String? = null,
    val weekDays: List<Int>? = null,
    val monthDay: Int? = null,
    val nextDate: String? = null,
    val sortOrder: Int = 0
)
