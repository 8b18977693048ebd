/*
 * Builds a no-argument callback that calls nextEpisode with this show, today and view model when
 * invoked.
 */
package dk.welrodor.app.ui.screens

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Show

import java.time.LocalDate

fun NextEpisodeAction(
    show: Show,
    today: LocalDate,
    vm: AppViewModel,
): () -> Unit = { nextEpisode(today, vm, show) }
