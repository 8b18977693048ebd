package dk.welrodor.app.ui.screens

/**
 * Default content type for LazyColumn items(): every item gets null.
 */
class NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null, so every item shares one type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") id: Any?): Any? = null
}
