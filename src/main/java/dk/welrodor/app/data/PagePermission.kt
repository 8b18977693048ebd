/*
 * Models one user's permission on one page, decoded from JSON with snake_case keys.
 */
package dk.welrodor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent keys decode to 0, "view", "all" or an empty list.
 */
@Serializable
data class PagePermission(
    @SerialName("page_id") val pageId: Int = 0,
    @SerialName("user_id") val userId: Int = 0,
    val permission: String = "view",
    @SerialName("task_view_scope") val taskViewScope: String = "all",
    @SerialName("task_view_member_ids") val taskViewMemberIds: List<Int> = emptyList(),
    @SerialName("task_edit_scope") val taskEditScope: String = "all",
    @SerialName("task_edit_member_ids") val taskEditMemberIds: List<Int> = emptyList()
)
