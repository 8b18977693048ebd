/*
 * Fills a lazy list item with an empty-state message under a movie icon, choosing its title and
 * hint text by whether shows is empty or not.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.runtime.Composable

import dk.welrodor.app.data.Show
import dk.welrodor.app.ui.EmptyState

@Composable
fun LazyItemScope.EmptyShowsItem(shows: List<Show>) {
    // Title and hint both branch on the same isEmpty test, so they always change together.
    EmptyState(
        Icons.Outlined.Movie,
        if (shows.isEmpty()) "Ingen serier endnu" else "Ingen i denne fane",
        if (shows.isEmpty()) "Tilføj en serie eller film, I følger med i." else "Prøv en anden fane eller søgning.",
    )
}
