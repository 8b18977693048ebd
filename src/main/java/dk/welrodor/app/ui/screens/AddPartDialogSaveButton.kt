/*
 * Composable save button for the add-part dialog. The class is itself the composable lambda, so
 * callers emit the button by invoking an instance. On click it normalizes the dialog's name,
 * amount and unit state and hands them, with the no-transfer flag, to onSave.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.welrodor.app.util.capitalizeFirst

/** Save button in the add-part dialog. Parses the amount and trims the
 *  unit before forwarding to the caller's onSave. */
internal class AddPartDialogSaveButton(
    private val onSave: (String, Double?, String?, Boolean) -> Unit,
    private val name: MutableState<String>,
    private val amount: MutableState<String>,
    private val unit: MutableState<String>,
    private val noTransfer: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A comma decimal separator is accepted, so "1,5" yields 1.5, while unparsable or empty
        // text yields a null amount. A blank unit becomes null. The button is enabled only when
        // the name holds non-blank text.
        TextButton(
            onClick = {
                val nm = name.value.trim().capitalizeFirst()
                val amt = amount.value.replace(',', '.').toDoubleOrNull()
                val ut = unit.value.trim().ifBlank { null }
                onSave(nm, amt, ut, noTransfer.value)
            },
            enabled = name.value.isNotBlank(),
        ) { Text("Gem") }
    }
}
