package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.StorageItem

@Suppress("FunctionName")
internal class LegacyStorageItemContentType(
    private val contentType: (StorageItem) -> Any?,
    private val items: List<StorageItem>,
) : (Int) -> Any? {
    /**
     * Index must be a valid position in items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
