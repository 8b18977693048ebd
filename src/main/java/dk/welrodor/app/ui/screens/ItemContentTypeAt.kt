package dk.welrodor.app.ui.screens

/**
 * Content-type lambda for LazyColumn items(items, contentType = { item -> ... }).
 *
 * Maps an item index to the content type of the item at that index.
 */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     * A null result means no content type.
     */
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
