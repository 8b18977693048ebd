package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Show
import dk.welrodor.app.data.rec
import dk.welrodor.app.util.Dates
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun ShowsScreen(model: AppViewModel) {
    val z = ZoneId.systemDefault()
    // Remembered once, so "today" stays fixed while this screen stays composed, even across
    // midnight.
    val today = remember { LocalDate.now(z) }
    var editing by remember { mutableStateOf<Show?>(null) }
    var pendingDelete by remember { mutableStateOf<Show?>(null) }
    var formOpen by remember { mutableStateOf(false) }
    val pageId: Int? = model.pageId

    // Advances the episode counter by one and acknowledges the earliest pending air date, if any.
    fun nextEpisode(show: Show) {
        val pending = showPendingAirDates(show, today)
        // A missing episode counts as 0, so the first step saves episode 1.
        val fields = mutableListOf<Pair<String, Any?>>(
            "id" to show.id,
            "episode" to (show.episode ?: 0) + 1,
        )
        // Only the earliest pending date is acknowledged per step; with none pending, lastAcked is
        // left out of the record.
        pending.firstOrNull()?.let { fields.add("lastAcked" to Dates.iso(it)) }
        model.repo.save("shows", rec(*fields.toTypedArray()))
    }

    // Steps "season" (min 1) or "episode" (min 0) by [delta]; a positive episode step goes through nextEpisode.
    fun stepShow(show: Show, field: String, delta: Int) {
        // Any positive episode step adds exactly one, whatever delta is, so that the air-date
        // acknowledgement still happens.
        if (field == "episode" && delta > 0) {
            nextEpisode(show)
            return
        }
        // A missing season counts as 1, so a step of -1 gives 0, which is clamped back to 1.
        val value = if (field == "season") {
            ((show.season ?: 1) + delta).coerceAtLeast(1)
        } else {
            ((show.episode ?: 0) + delta).coerceAtLeast(0)
        }
        model.repo.save("shows", rec("id" to show.id, field to value))
    }

    LazyColumn(Modifier.fillMaxSize()) {
        // Keying by id keeps each card's state attached to its show when the list changes.
        items(model.shows, key = { it.id }) { show ->
            ShowCard(
                show = show,
                today = today,
                onNextEpisode = { nextEpisode(show) },
                onStep = { field, delta -> stepShow(show, field, delta) },
                onEdit = {
                    editing = show
                    formOpen = true
                },
            )
        }
    }

    if (formOpen) {
        // Copied into a local so the save and delete callbacks keep the show that was open when
        // the dialog appeared.
        val show = editing
        ShowFormDialog(
            initial = show,
            onSave = { form ->
                // Films have no air dates; for series the latest aired date counts as already acknowledged.
                val lastAcked = if (form.type != "film") {
                    // A temporary Show built only from the form's scheduling fields, used just to
                    // find the latest air date.
                    showLatestAirDate(
                        Show(
                            name = form.name,
                            type = form.type,
                            status = form.status,
                            newDay = form.newDay,
                            newDate = form.newDate,
                        ),
                        today,
                    )?.let { Dates.iso(it) }
                } else {
                    null
                }
                model.repo.save(
                    "shows",
                    rec(
                        "id" to show?.id,
                        "name" to form.name,
                        "type" to form.type,
                        "platform" to form.platform.ifBlank { null },
                        "season" to form.season,
                        "episode" to form.episode,
                        "status" to form.status,
                        "progress" to form.progress?.ifBlank { null },
                        "newDay" to form.newDay?.ifBlank { null },
                        "newDate" to form.newDate?.ifBlank { null },
                        "lastAcked" to lastAcked,
                        "memberIds" to form.memberIds,
                        "notes" to form.notes?.ifBlank { null },
                        "pageId" to (show?.pageId ?: pageId),
                    ),
                )
                formOpen = false
                editing = null
            },
            onDelete = show?.let { current ->
                {
                    pendingDelete = current
                    editing = null
                }
            },
            onDismiss = {
                formOpen = false
                editing = null
            },
        )
    }
}
