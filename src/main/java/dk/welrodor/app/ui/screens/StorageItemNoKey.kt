package dk.welrodor.app.ui.screens

/**
 * Key or content-type lambda that ignores its argument and always yields null.
 */
internal object StorageItemNoKey: (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
