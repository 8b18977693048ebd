package dk.welrodor.app.ui.screens

/**
 * Every item gets the same null content type.
 */
fun NullContentType(): (Any?) -> Any? = { null }

/**
 * Every item gets the null content type, so all items count as one type.
 */
object NullContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
