/*
 * A () -> Unit callback object that, when invoked, writes its fixed item into the shared viewing
 * state.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.runtime.MutableState

import dk.welrodor.app.data.StorageItem

internal class SetViewingItemAction(
    private val item: StorageItem,
    private val viewing: MutableState<StorageItem?>,
) : () -> Unit {

    override fun invoke() {
        viewing.value = item
    }
}
