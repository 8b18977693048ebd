package dk.welrodor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dk.welrodor.app.data.TodoList
import dk.welrodor.app.data.UiState

/**
 * Row content of the ListsScreen lazy list: shows a ListCard for the list at the
 * given index, with its total item count and the count of unchecked items.
 */
class ListsScreenItemContent(private val items: List<TodoList>, private val onOpenList: (TodoList) -> Unit, private val state: State<UiState>) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws IndexOutOfBoundsException.
        val list = items[index]
        // Reading state.value here recomposes the row on state changes; both counts use only items
        // whose listId matches this list.
        val listItems = state.value.tables.items.filter { it.listId == list.id }
        ListCard(list.name, listItems.size, listItems.count { !it.checked }, list.repeat, list.nextDate) { onOpenList(list) }
    }
}
