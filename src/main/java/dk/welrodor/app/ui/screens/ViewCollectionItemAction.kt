/*
 * A click handler that, when invoked, stores its item into the shared viewing state.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.runtime.MutableState
import dk.welrodor.app.data.CollectionItem

internal class ViewCollectionItemAction(
    private val item: CollectionItem,
    private val viewing: MutableState<CollectionItem?>,
) : () -> Unit {
    override fun invoke() {
        viewing.value = item
    }
}
