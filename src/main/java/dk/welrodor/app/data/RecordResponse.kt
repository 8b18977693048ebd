/*
 * Decodes an ok flag and an optional raw JSON record, defaulting when absent.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class RecordResponse(
    val ok: Boolean = false,
    val record: JsonObject? = null
)
