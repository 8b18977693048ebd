/*
 * Converts stored repeat rules into editable drafts and back, and draws a Compose editor over a
 * list of those drafts. Rules go through rulesToDrafts into the caller's draft list. RulesEditor
 * shows that list and reports each edit as a whole new list through onChange, and draftsToRules
 * turns the final list into plain maps. The editor keeps no state of its own, so the caller must
 * store the list it receives and pass it back in.
 */
package dk.welrodor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dk.welrodor.app.data.Rule
import dk.welrodor.app.util.Dates
import java.time.LocalDate

/**
 * Day numbers run from 1 to 6, with Sunday as 0 but listed last so the chips end with it.
 */
private val weekDayOptions = listOf(1 to "Man", 2 to "Tir", 3 to "Ons", 4 to "Tor", 5 to "Fre", 6 to "Lør", 0 to "Søn")
/**
 * Keys are the values a draft's weeks field can take: "all", two parity keys, and interval counts
 * as digit strings that draftsToRules reads back with toIntOrNull.
 */
private val weekOptions = listOf(
    "all" to "Alle uger", "even" to "Lige uger", "odd" to "Ulige uger",
    "2" to "Hver 2. uge", "3" to "Hver 3. uge", "4" to "Hver 4. uge",
)

/** Byg simple regler (til redigering) fra eksisterende gentagelsesregler. */
fun rulesToDrafts(rules: List<Rule>?): List<RuleDraft> =
    if (rules.isNullOrEmpty()) listOf(RuleDraft()) else rules.map { r ->
        val w = when {
            // Parity is checked before interval, so an even rule with interval 3 becomes "even".
            // An interval that is null, 1 or above 4 falls to "all".
            r.parity == "even" -> "even"
            r.parity == "odd" -> "odd"
            (r.interval ?: 1) in 2..4 -> r.interval.toString()
            else -> "all"
        }
        // A rule without weekDays starts with no day selected.
        RuleDraft(weekDays = r.weekDays?.toSet() ?: emptySet(), weeks = w, start = Dates.parse(r.start), until = Dates.parse(r.until))
    }

/** Byg regel-objekter fra de redigerede regler. */
fun draftsToRules(drafts: List<RuleDraft>, defaultStart: LocalDate): List<Map<String, Any?>> =
    drafts.map { d ->
        val interval = d.weeks.toIntOrNull() ?: 1
        // A digit key such as "3" gives interval 3 and parity "all", while "even" gives interval 1
        // and parity "even".
        val parity = if (d.weeks == "even" || d.weeks == "odd") d.weeks else "all"
        mapOf(
            // søndag (0) sorteres sidst
            "weekDays" to d.weekDays.sortedBy { if (it == 0) 7 else it },
            "interval" to interval,
            "parity" to parity,
            "start" to Dates.iso(d.start ?: defaultStart),
            "until" to d.until?.let { Dates.iso(it) },
        )
    }

/**
 * FlowRow belongs to the experimental layout API, so its use needs this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RulesEditor(drafts: List<RuleDraft>, onChange: (List<RuleDraft>) -> Unit, defaultStart: LocalDate) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        drafts.forEachIndexed { idx, d ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The header with the remove button shows only when there are at least two drafts,
                // so the last remaining draft cannot be removed.
                if (drafts.size > 1) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Gentagelse ${idx + 1}", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                        IconButton(onClick = { onChange(drafts.filterIndexed { i, _ -> i != idx }) }, modifier = Modifier.size(28.dp)) { Icon(Icons.Default.Close, contentDescription = "Fjern") }
                    }
                }
                Text("Ugedage", style = MaterialTheme.typography.labelSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    // Each chip toggles its day: tapping a selected day removes it, otherwise it
                    // is added. The changed draft then replaces index idx in a copy of the list.
                    weekDayOptions.forEach { (v, label) ->
                        FilterChip(selected = v in d.weekDays,
                            onClick = {
                                val nd = if (v in d.weekDays) d.copy(weekDays = d.weekDays - v) else d.copy(weekDays = d.weekDays + v)
                                onChange(drafts.toMutableList().also { it[idx] = nd })
                            }, label = { Text(label) })
                    }
                }
                Text("Hvilke uger", style = MaterialTheme.typography.labelSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    weekOptions.forEach { (v, label) ->
                        FilterChip(selected = d.weeks == v,
                            onClick = { onChange(drafts.toMutableList().also { it[idx] = d.copy(weeks = v) }) },
                            label = { Text(label) })
                    }
                }
                // The start date is shown only for the every-2nd, 3rd or 4th week options. While
                // unset it displays defaultStart, the same fallback draftsToRules uses.
                if (d.weeks in listOf("2", "3", "4")) {
                    DateField("Startuge (dato)", d.start ?: defaultStart, { onChange(drafts.toMutableList().also { l -> l[idx] = d.copy(start = it) }) })
                }
                DateField("Indtil (valgfri)", d.until, { onChange(drafts.toMutableList().also { l -> l[idx] = d.copy(until = it) }) })
            }
        }
        // Appends a blank draft, which appears once the caller passes the longer list back in.
        OutlinedButton(onClick = { onChange(drafts + RuleDraft()) }, modifier = Modifier.fillMaxWidth()) { Text("Tilføj ugedage/uger") }
    }
}
