/*
 * Renders one page's section of a per-user permission editor as rows of filter chips. It shows the
 * stored PagePermission for this page and user, or defaults of view level and "all" task scopes
 * when there is none. Every chip click calls onSet with the full six-value state, with only the
 * clicked field changed. The class holds no state, so a chip's selection changes only once the
 * caller passes in updated permissions.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import dk.welrodor.app.data.Member
import dk.welrodor.app.data.Page
import dk.welrodor.app.data.PagePermission
import dk.welrodor.app.data.UserRow

/** Permission editor for one user — one section per page (level + task scopes). */
internal class PermissionItemContent(
    private val items: List<Page>,
    private val permissions: List<PagePermission>,
    private val user: UserRow,
    private val members: List<Member>,
    private val onSet: (Page, String, String, List<Int>, String, List<Int>) -> Unit,
) {
    /**
     * Declared as a LazyItemScope extension so a lazy list's item block can call the instance with
     * an index, which must be within items.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val page = items[index]
        // find takes the first matching row, so any duplicates for the same page and user are
        // ignored. A null result falls through to the defaults below.
        val perm = permissions.find { it.pageId == page.id && it.userId == user.id }
        // For example, a user with no row for this page shows "view" selected, both scopes as
        // "all" and empty member id lists.
        val permission = perm?.permission ?: "view"
        val taskViewScope = perm?.taskViewScope ?: "all"
        val taskViewMemberIds = perm?.taskViewMemberIds ?: emptyList()
        val taskEditScope = perm?.taskEditScope ?: "all"
        val taskEditMemberIds = perm?.taskEditMemberIds ?: emptyList()
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(page.name, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each level chip passes the current scopes and id lists unchanged, so moving to
                // "hidden" keeps the task settings in what onSet receives. The remember keys list
                // every captured value, so the lambda is rebuilt whenever any of them changes.
                listOf("view" to "Se", "edit" to "Rediger", "hidden" to "Skjult").forEach { (level, label) ->
                    val levelClick = remember(onSet, page, level, taskViewScope, taskViewMemberIds, taskEditScope, taskEditMemberIds) { { onSet(page, level, taskViewScope, taskViewMemberIds, taskEditScope, taskEditMemberIds) } }
                    FilterChip(
                        selected = permission == level,
                        onClick = levelClick,
                        label = { Text(label) },
                    )
                }
            }
            if (page.type == "todos" && permission != "hidden") {
                Text(
                    "Hvilke opgaver må brugeren se?",
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // View-scope chips replace only the third argument, so stored view member ids
                    // are kept even when the scope moves away from "selected".
                    listOf("own" to "Egen", "selected" to "Udvalgte", "all" to "Alle").forEach { (scope, label) ->
                        val viewScopeClick = remember(onSet, page, permission, scope, taskViewMemberIds, taskEditScope, taskEditMemberIds) { { onSet(page, permission, scope, taskViewMemberIds, taskEditScope, taskEditMemberIds) } }
                        FilterChip(
                            selected = taskViewScope == scope,
                            onClick = viewScopeClick,
                            label = { Text(label) },
                        )
                    }
                }
                // The member callback places the new id list in the fourth argument and keeps the
                // other five.
                if (taskViewScope == "selected") {
                    val viewMembersChange = remember(taskViewMemberIds, onSet, page, permission, taskViewScope, taskEditScope, taskEditMemberIds) { { ids: List<Int> -> onSet(page, permission, taskViewScope, ids, taskEditScope, taskEditMemberIds) } }
                    MemberScopeChips(members, taskViewMemberIds, viewMembersChange)
                }
                Text(
                    "Hvilke opgaver må brugeren redigere?",
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Edit-scope chips follow the same pattern but change the fifth argument.
                    listOf("own" to "Egen", "selected" to "Udvalgte", "all" to "Alle").forEach { (scope, label) ->
                        val editScopeClick = remember(onSet, page, permission, taskViewScope, taskViewMemberIds, scope, taskEditMemberIds) { { onSet(page, permission, taskViewScope, taskViewMemberIds, scope, taskEditMemberIds) } }
                        FilterChip(
                            selected = taskEditScope == scope,
                            onClick = editScopeClick,
                            label = { Text(label) },
                        )
                    }
                }
                // The edit member callback places its ids in the sixth argument.
                if (taskEditScope == "selected") {
                    val editMembersChange = remember(taskEditMemberIds, onSet, page, permission, taskViewScope, taskViewMemberIds, taskEditScope) { { ids: List<Int> -> onSet(page, permission, taskViewScope, taskViewMemberIds, taskEditScope, ids) } }
                    MemberScopeChips(members, taskEditMemberIds, editMembersChange)
                }
            }
        }
    }
}
