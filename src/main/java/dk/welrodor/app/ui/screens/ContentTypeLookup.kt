package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.Todo

/**
 * Index i must be within items; a null type counts as the default type.
 */
class ContentTypeLookup(
    private val contentType: (Todo) -> Any?,
    private val items: List<Todo>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
