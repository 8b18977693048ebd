package dk.welrodor.app.ui.screens

/**
 * Every item gets the same null content type.
 */
fun NullContentType(): (Any?) -> Any? = { null }
