package dk.welrodor.app.ui.screens

/**
 * Maps every value to null, whatever its type, so all values share one result.
 */
@Suppress("FunctionName")
internal object LegacyStorageNoContentType : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}
