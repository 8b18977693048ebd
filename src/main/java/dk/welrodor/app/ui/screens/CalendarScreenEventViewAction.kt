package dk.welrodor.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import dk.welrodor.app.data.Event

// Opens the given event in the viewer.
internal fun CalendarScreenEventViewAction(
    event: Event,
    viewingDelegate: MutableState<Event?>,
): () -> Unit = {
    var viewing by viewingDelegate
    viewing = event
}
