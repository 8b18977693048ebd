/*
 * Models one tracked show as a kotlinx-serializable value; every property has a default, so
 * decoding succeeds when fields are absent.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Show(
    val id: Int = 0,
    val name: String = "",
    val type: String? = null,
    val platform: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val status: String = "watching",
    val notes: String? = null,
    val progress: String? = null,
    val newDay: String? = null,
    val newDate: String? = null,
    val lastAcked: String? = null,
    val memberIds: List<Int>? = null,
    val pageId: Int? = null
)
