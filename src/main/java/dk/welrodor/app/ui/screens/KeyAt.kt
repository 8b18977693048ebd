package dk.welrodor.app.ui.screens

/**
 * Turns a per-item key into index lookup; an out-of-range index throws.
 */
fun KeyAt(items: List<Any>, key: (Any) -> Any): (Int) -> Any =
    { key(items[it]) }
