package dk.welrodor.app.ui.screens

/**
 * Key lambda for LazyColumn items(items, key = { ... }).
 *
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     * key must return a non-null value, as Compose needs.
     */
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
