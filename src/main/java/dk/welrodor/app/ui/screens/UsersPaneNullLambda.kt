package dk.welrodor.app.ui.screens

/**
 * Ignores its argument and always returns null.
 */
object UsersPaneNullLambda : (Any?) -> Nothing? {
    override fun invoke(p0: Any?): Nothing? = null
}
