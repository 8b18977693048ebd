package dk.welrodor.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so decoding accepts JSON missing any key.
 */
@Serializable
data class ArchiveEntry(
    val id: Int = 0,
    val name: String = "",
    val completedAt: Long? = null,
    // Items kan fravære (null) — ikke en tom liste.
    val items: List<ArchiveItem>? = null,
    val kind: String? = null,
    val meta: JsonObject? = null,
)
