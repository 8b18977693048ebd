package dk.welrodor.app.ui.screens

class UsersPaneContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Returns the content type of the item at the index; the index must be inside the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
