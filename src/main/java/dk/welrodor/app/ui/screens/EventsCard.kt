/*
 * Wraps a list of events in a full-width card drawn in the theme's surface colour. Its three
 * inputs go unchanged to a new EventsColumn, which is built on every composition.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import dk.welrodor.app.data.Event
import dk.welrodor.app.data.UiState

internal class EventsCard(
    private val events: List<Event>,
    private val stateDelegate: State<UiState>,
    private val viewingDelegate: MutableState<Event?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            // Card's content lambda has a ColumnScope receiver. That receiver is passed on as the
            // scope argument that EventsColumn's invoke expects.
            EventsColumn(events, stateDelegate, viewingDelegate)(this)
        }
    }
}
