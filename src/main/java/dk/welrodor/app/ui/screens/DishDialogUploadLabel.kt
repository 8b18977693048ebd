package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Upload-button label that changes while an upload is in progress. */
internal class DishDialogUploadLabel(
    private val uploading: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading uploading.value here makes the label recompose whenever the flag flips.
        Text(if (uploading.value) "Uploader…" else "Galleri")
    }
}
