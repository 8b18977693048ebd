package dk.welrodor.app.ui.screens

import androidx.compose.runtime.MutableState

import dk.welrodor.app.data.Event

// Opens the given event in the viewer.
internal fun CalendarScreenEventViewAction(
    event: Event,
    viewingDelegate: MutableState<Event?>,
): () -> Unit = {
    viewingDelegate.value = event
}
