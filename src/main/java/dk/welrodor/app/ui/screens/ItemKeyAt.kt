package dk.welrodor.app.ui.screens

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must return a non-null value.
     */
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
