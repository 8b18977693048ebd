/*
 * Holds one schedule entry as a serializable data class that kotlinx.serialization can encode and
 * decode.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field, and the default
 * Json configuration leaves default-valued fields out when encoding.
 */
@Serializable
data class Schedule(
    val id: Int = 0,
    val memberId: Int? = null,
    val date: String? = null,
    val time: String? = null,
    val endTime: String? = null,
    val repeat: String = "none",
    val repeatUntil: String? = null,
    val weekDays: List<Int>? = null,
    val title: String = "",
    val icon: String? = null,
    val color: String? = null,
    val sortOrder: Int = 0,
    val feriePeriodId: Int? = null,
    val feriePause: Int = 0,
    val showDuration: Int = 0,
    val rules: List<Rule>? = null,
    val reminder: Int = 1,
    val reminderMinutes: List<Int>? = null,
)
