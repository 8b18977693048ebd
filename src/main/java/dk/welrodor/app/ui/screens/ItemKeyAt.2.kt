package dk.welrodor.app.ui.screens

/**
 * Key lambda for LazyColumn items(items, key = { ... }).
 *
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyAt<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * idx must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any? = key(items[idx])
}
