/*
 * Groups the values entered for one show, from name and platform to members and notes.
 */
package dk.welrodor.app.ui.screens

internal data class ShowForm(
    val name: String,
    val type: String,
    val platform: String,
    val season: Int?,
    val episode: Int?,
    val status: String,
    val progress: String?,
    val newDay: String?,
    val newDate: String?,
    val memberIds: List<Int>,
    val notes: String?,
)
