package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.Item

// Maps a lazy list index to the content type of the item at that index.
class ListDetailItemContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
