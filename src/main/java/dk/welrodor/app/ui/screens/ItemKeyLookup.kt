package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.Todo

/**
 * Keys must be unique across items; a duplicate key makes the lazy list throw.
 */
class ItemKeyLookup(
    private val key: (Todo) -> String,
    private val items: List<Todo>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
