package dk.welrodor.app.ui.screens

// Default content type for lazy list items: none.
object ItemsNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
