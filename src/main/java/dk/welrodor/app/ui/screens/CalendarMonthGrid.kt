/*
 * Draws a month calendar as a fixed grid of day cells, each showing its day number and up to three
 * coloured event dots. The grid reads the shown month, the selected day and the UI state from
 * Compose state holders, so a change to any of them recomposes the grid. Tapping a cell writes
 * back into the same holders. The selected day and the shown month are therefore owned by the
 * caller and shared with whatever else observes them.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dk.welrodor.app.data.Event
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.categoryColor
import dk.welrodor.app.util.Dates
import java.time.LocalDate
import java.time.YearMonth

/**
 * The caller keeps the state holders, and pageId is passed through unchanged to each per-day event
 * lookup.
 */
internal class CalendarMonthGrid(
  private val month: MutableState<YearMonth>,
  private val selected: MutableState<LocalDate>,
  private val state: State<UiState>,
  private val pageId: Int?,
) {
  @Composable
  fun LazyItemScope.invoke() {
        val anchor = month.value.atDay(1)
        // The first row begins on the Monday on or before the 1st, so the first week can include
        // trailing days of the previous month.
        val rowStart = Dates.startOfWeek(anchor)
        // Fixed 6x7 grid starting on the Monday on or before the 1st of the month
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Six rows of seven give 42 cells, which always covers a whole month, so the last rows
            // can include days of the next month.
            repeat(6) { week ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    repeat(7) { dow ->
                        val date = rowStart.plusDays((week * 7 + dow).toLong())
                        // Only the month field is compared. This is enough because 42 consecutive
                        // days never reach the same month of another year.
                        val inMonth = date.month == month.value.month
                        val isSelected = date == selected.value
                        // Events are looked up once per cell on every recomposition, with the same
                        // pageId for every date.
                        val evs = eventsFor(state, pageId, date)
                        // Selecting a day outside the shown month also switches to that month
                        val tap = {
                            selected.value = date
                            if (!inMonth) month.value = YearMonth.from(date)
                        }
                        // weight(1f) splits the row into seven equal columns, and an aspect ratio
                        // of 0.92 makes each cell slightly taller than it is wide.
                        Column(
                            Modifier
                                .weight(1f)
                                .aspectRatio(0.92f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                                .clickable(onClick = tap)
                                .padding(top = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                date.dayOfMonth.toString(),
                                style = MaterialTheme.typography.bodyMedium,
                                color = when {
                                    // This branch is checked first, so a selected day from a
                                    // neighbouring month keeps the dimmed text but still gets the
                                    // highlighted background.
                                    !inMonth -> MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                        alpha = 0.45f,
                                    )

                                    isSelected -> MaterialTheme.colorScheme.onPrimaryContainer
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            )
                            // At most three event dots per day, tinted by category
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Any events beyond the first three in the list get no dot.
                                evs.take(3).forEach { e: Event ->
                                    val c = categoryColor(
                                        state.value,
                                        e.category,
                                    ) ?: MaterialTheme.colorScheme.primary
                                    Box(
                                        Modifier
                                            .size(5.dp)
                                            .clip(CircleShape)
                                            .background(c),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
  }
}
