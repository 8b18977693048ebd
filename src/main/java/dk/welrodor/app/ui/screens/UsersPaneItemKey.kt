package dk.welrodor.app.ui.screens

class UsersPaneItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    /**
     * Looks up the item at the index and returns its key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
