/*
 * Builds a part chip's text: the name alone when no amount is set, otherwise the name followed by
 * the amount and unit in parentheses.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dk.welrodor.app.data.MealPart

/** "Name (12 g)" presentation used by the part FilterChips. */
internal class DishDialogPartLabel(
    private val part: MealPart,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The inner trim drops the trailing space when the unit is null, leaving only the
        // formatted amount inside the parentheses.
        val partLabel = if (part.amount != null) {
            "${part.name} (${"${formatAmount(part.amount)} ${part.unit ?: ""}".trim()})"
        } else {
            part.name
        }
        Text(partLabel)
    }
}
