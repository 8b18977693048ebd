/*
 * Renders the currently selected date as a semibold, padded title inside a lazy list item,
 * formatting it with Dates.formatLong and capitalising its first letter.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dk.welrodor.app.util.Dates

import java.time.LocalDate

/**
 * Takes the MutableState itself rather than its value, so the read happens inside this item and
 * the heading recomposes on its own when the date is changed elsewhere.
 */
@Composable
internal fun LazyItemScope.SelectedDayHeading(
    selectedDelegate: MutableState<LocalDate>,
) {
    // Reading through the delegate makes this heading recompose whenever the selected date
    // changes.
    val selected by selectedDelegate
    // Only the first character is uppercased; the rest keeps the casing that Dates.formatLong
    // returns.
    Text(
        Dates.formatLong(selected).replaceFirstChar { it.uppercase() },
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
    )
}
