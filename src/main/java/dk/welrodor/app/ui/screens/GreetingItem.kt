/*
 * Adapts the Greeting composable to a lazy list item by passing it the current UiState and the
 * date fixed at construction.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import dk.welrodor.app.data.UiState

import java.time.LocalDate

internal class GreetingItem(
    private val today: LocalDate,
    private val stateDelegate: State<UiState>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Greeting(stateDelegate.value, today)
    }
}
