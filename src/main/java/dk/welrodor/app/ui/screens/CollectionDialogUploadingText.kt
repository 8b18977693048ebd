/*
 * Supplies a RowScope content lambda for use as button content, with a Danish label chosen from a
 * shared Boolean state.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the gallery button; switches while an upload is running.
internal class CollectionDialogUploadingText(
    private val uploading: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading uploading.value here makes the label recompose whenever the flag changes.
        Text(
            if (uploading.value) {
                "Uploader\u2026"
            } else {
                "Galleri"
            },
        )
    }
}
