/*
 * Wraps the pending list in a full-width card tinted and outlined with the theme's primary color,
 * and hands all inner content to NewEpisodesCardContent. Each pending entry pairs a show with a
 * list of dates.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.welrodor.app.data.Show

import java.time.LocalDate

/**
 * The two state holders are forwarded unchanged, so NewEpisodesCardContent can write the search
 * text and the collapsed set directly.
 */
@Composable
fun LazyItemScope.ShowsCardItem(
    pending: List<Pair<Show, List<LocalDate>>>,
    search: MutableState<String>,
    collapsed: MutableState<Set<String>>,
) {
    // The fill uses primary at 7% alpha and the border uses it at 60%, so the outline stands out
    // clearly against a faint background.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)),
    ) { NewEpisodesCardContent(pending, search, collapsed) }
}
