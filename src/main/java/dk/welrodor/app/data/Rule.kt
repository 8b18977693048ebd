package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/** En gentagelsesregel: ugedage, hver n. uge eller lige/ulige uger, fra start til (valgfri) slut. */
@Serializable
data class Rule(
    val weekDays: List<Int>? = null,
    val interval: Int? = null,
    val parity: String? = null,
    val start: String? = null,
    val until: String? = null,
)
