package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.StorageItem

/**
 * Key lambda by index; index must be within items.
 */
internal class StorageItemKeyOf(
    private val key: (StorageItem) -> Any,
    private val items: List<StorageItem>,
): (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
