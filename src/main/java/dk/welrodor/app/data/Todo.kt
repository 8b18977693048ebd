/*
 * Holds one to-do item as an immutable record that kotlinx.serialization can encode and decode,
 * with fields for content, tasks, repetition, ordering and reminders.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key; an absent nullable
 * list stays null rather than becoming empty.
 */
@Serializable
data class Todo(
    val id: Int = 0,
    val title: String = "",
    val type: String? = null,
    val content: String? = null,
    val tasks: List<Task>? = null,
    val repeat: String = "none",
    val repeatUntil: String? = null,
    val weekDays: List<Int>? = null,
    val monthDay: Int? = null,
    val memberId: Int? = null,
    val lastDone: String? = null,
    val sortOrder: Int = 0,
    val rules: List<Rule>? = null,
    val skipDates: List<String>? = null,
    val reminder: Int = 0,
    val reminderMinutes: List<Int>? = null,
    val pageId: Int? = null,
)
