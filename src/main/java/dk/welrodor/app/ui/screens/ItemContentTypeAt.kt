package dk.welrodor.app.ui.screens

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; a null result means no content type.
     */
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
