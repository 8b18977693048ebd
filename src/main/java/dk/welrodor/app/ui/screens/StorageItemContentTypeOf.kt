package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.StorageItem

/**
 * Content-type lambda by index; result may be null; index must be within items.
 */
internal class StorageItemContentTypeOf(
    private val contentType: (StorageItem) -> Any?,
    private val items: List<StorageItem>,
): (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
