/*
 * Shows a full-width outlined button in a lazy list item; tapping it only sets the shared showAdd
 * flag to true, leaving the reaction to whoever holds that state.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
@Suppress("FunctionName")
internal fun LazyItemScope.UsersPaneAddButton(showAdd: MutableState<Boolean>) {
    OutlinedButton(
        onClick = { showAdd.value = true },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Tilføj bruger")
    }
}
