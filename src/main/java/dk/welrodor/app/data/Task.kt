/*
 * Serializable task record whose defaults, including a null id, let decoding succeed when fields
 * are absent.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Task(
    val id: String? = null,
    val text: String = "",
    val done: Boolean = false,
)
