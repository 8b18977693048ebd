/*
 * Renders a text button that reads six form state holders when clicked and passes trimmed, parsed
 * values to the save callback.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.welrodor.app.util.Dates
import java.time.LocalDate

/**
 * Implements the composable function type, so an instance can stand in for a content lambda.
 */
class StorageDialogSaveButton(
    private val onSave: (String, Double?, String, String, String, String?) -> Unit,
    private val name: MutableState<String>,
    private val amount: MutableState<String>,
    private val unit: MutableState<String>,
    private val location: MutableState<String>,
    private val placement: MutableState<String>,
    private val expiry: MutableState<LocalDate?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clicks are blocked while the name is blank; a comma in the amount becomes a dot, so
        // "1,5" gives 1.5, and unparsable text gives null.
        TextButton(
            onClick = {
                onSave(
                    name.value.trim(), amount.value.replace(',', '.').toDoubleOrNull(),
                    unit.value.trim(), location.value.trim(), placement.value.trim(),
                    expiry.value?.let { Dates.iso(it) },
                )
            },
            enabled = name.value.isNotBlank(),
            content = { Text("Gem") },
        )
    }
}
