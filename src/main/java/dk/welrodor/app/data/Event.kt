/*
 * Models one event record whose fields kotlinx.serialization can encode to and decode from formats
 * such as JSON.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing fields and Event() builds
 * an empty instance; repeat falls back to "none", and feriePause and reminder fall back to 0.
 */
@Serializable
data class Event(
    val id: Int = 0,
    val title: String = "",
    val date: String? = null,
    val time: String? = null,
    val endTime: String? = null,
    val category: String? = null,
    val icon: String? = null,
    val notes: String? = null,
    val repeat: String = "none",
    val repeatUntil: String? = null,
    val weekDays: List<Int>? = null,
    val listId: Int? = null,
    val memberIds: List<Int>? = null,
    val feriePause: Int = 0,
    val rules: List<Rule>? = null,
    val skipDates: List<String>? = null,
    val reminder: Int = 0,
    val reminderMinutes: List<Int>? = null,
    val pageId: Int? = null,
)
