package dk.welrodor.app.ui.screens

/**
 * Same index lookup as KeyAt, for the content type.
 */
fun ContentTypeAt(items: List<Any>, contentType: (Any) -> Any?): (Int) -> Any? =
    { contentType(items[it]) }
