/*
 * Shows one period as a full-width tappable card; a tap stores that period in the caller's editing
 * state.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import dk.welrodor.app.data.FeriePeriod
import dk.welrodor.app.data.UiState

/** Single card row for one ferie-period in the list. */
@Composable
internal fun LazyItemScope.FeriePeriodItem(
    items: List<FeriePeriod>,
    index: Int,
    state: UiState,
    editing: MutableState<FeriePeriod?>,
) {
    // Throws if index is outside the bounds of items.
    val period = items[index]
    // Ids that state.member cannot resolve are dropped, and a null id list becomes an empty list.
    val members = period.memberIds?.mapNotNull { state.member(it) }.orEmpty()

    // The click lambda is remembered per period, so it is recreated only when the period changes.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(period) { { editing.value = period } }),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        FeriePeriodCardContent(period, members)
    }
}
