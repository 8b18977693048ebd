package dk.welrodor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import dk.welrodor.app.data.PagePermission
import dk.welrodor.app.data.Todo
import dk.welrodor.app.data.UiState
import dk.welrodor.app.data.User

class TodoItemContent(
    private val items: List<Todo>,
    private val state: State<UiState>,
    private val access: PagePermission,
    private val isAdmin: Boolean,
    private val currentUser: User?,
    private val viewing: MutableState<Todo?>,
    private val editing: MutableState<Todo?>,
    private val deleteTarget: MutableState<Todo?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws.
        val t = items[index]
        // When member returns null for this memberId, both name and color are passed as null.
        val memberName = state.value.member(t.memberId)?.name
        val memberColor = state.value.member(t.memberId)?.color
        TodoCard(
            todo = t,
            assigneeName = memberName,
            assigneeColor = memberColor,
            false,
            canEdit = todosScreenCanEdit(access, isAdmin, currentUser, t),
            onOpen = remember(t) { TodoViewHandler(t, viewing) },
            onEdit = remember(t) { TodoEditHandler(t, editing) },
            onDelete = remember(t) { TodoDeleteHandler(t, deleteTarget) },
        )
    }
}
