/*
 * Draws the header controls of the shows tab as one lazy list item: a title search field, status
 * tabs with counts, member filter chips, and buttons for the remember toggle and for collapsing
 * groups. The class holds state objects supplied by its caller. Its click handlers only write new
 * values into those states, and the list that reads them recomposes when they change. Private
 * helper composables draw the chip labels, the member colour squares and the count badges.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import dk.welrodor.app.data.Member
import dk.welrodor.app.data.Show
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.TopBarAction

// =============================================================================
// SERIER TAB
// =============================================================================
class ShowsScreenItemContent(
    private val search: MutableState<String>,
    private val tab: MutableState<String>,
    private val counts: Map<String, Int>,
    private val memberFilter: MutableState<Set<Int>>,
    private val state: State<UiState>,
    private val groups: List<Pair<String, List<Show>>>,
    private val rememberView: MutableState<Boolean>,
    private val collapsed: MutableState<Set<String>>
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called inside an item of a lazy
     * list. It reads every state value while composing, so any write from a handler redraws the
     * controls.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // Search
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppTextField(
                    search.value, { search.value = it }, Modifier.weight(1f),
                    placeholder = { Text("Søg titel...") },
                    singleLine = true
                )
                // The clear action appears only while the field has text. Clicking it empties
                // search, and that hides the action again on the next composition.
                if (search.value.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    TopBarAction("Ryd", { search.value = "" })
                }
            }
            // Status tabs
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(4.dp), verticalAlignment= Alignment.Top) {
                // Each pair holds a status key and its Danish label. The key is written into tab
                // and used to look up counts. A chip shows as selected when its key equals
                // tab.value.
                listOf("watching" to "Ser","onhold" to "På pause","done" to "Færdig").forEach { (k,l) ->
                    FilterChip(selected = tab.value==k, onClick = { tab.value=k },
                        label = { TabChipLabel(counts,k,l) },
                        modifier=Modifier.height(30.dp))
                }
            }
            // Member filter
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(4.dp), verticalAlignment= Alignment.CenterVertically) {
                // "Alle" shows as selected exactly when the filter set is empty. Clicking it
                // always clears the set; it does not toggle.
                FilterChip(selected=memberFilter.value.isEmpty(), onClick={
                    memberFilter.value = emptySet()
                },label={Text("Alle",style=MaterialTheme.typography.labelSmall)}, modifier=Modifier.height(30.dp))

                state.value.members.forEach { m ->
                    val on = m.id in memberFilter.value
                    // Clicking a chip toggles that member's id in the filter set. For example,
                    // with {1,3}, clicking member 3 gives {1} and clicking member 2 gives {1,2,3}.
                    // Any non-empty set deselects "Alle".
                    FilterChip(
                        selected = on,
                        onClick = {
                            // Additiv: klik tilføjer/fjerner medlem fra filteret
                            memberFilter.value = if (m.id in memberFilter.value) memberFilter.value - m.id
                                else memberFilter.value + m.id
                        },
                        label = { MemberChipLabel(m) },
                        modifier = Modifier.height(30.dp),
                        leadingIcon = { MemberChipIcon(m) }
                    )
                }
            }
            // Husk-toggle + "alle åbne"/"alle lukkede"
            Row(horizontalArrangement=Arrangement.spacedBy(4.dp), verticalAlignment=Alignment.CenterVertically) {
                // This chip only flips the rememberView boolean. Its effect depends on whoever
                // reads that state.
                FilterChip(selected=rememberView.value, onClick={rememberView.value = !rememberView.value},
                    label={Text("gem",style=MaterialTheme.typography.labelSmall)}, modifier=Modifier.height(28.dp))
                // An empty collapsed set means no group is collapsed.
                TextButton(onClick={collapsed.value=emptySet()}, modifier=Modifier.height(28.dp), contentPadding=PaddingValues(horizontal=8.dp)) {
                    Text("alle åbne", style = MaterialTheme.typography.labelSmall)
                }
                // This collapses every group by putting each group's key, the first element of
                // each pair, into collapsed. It uses the groups list this instance was built with.
                TextButton(onClick={collapsed.value=groups.map{it.first}.toSet()}, modifier=Modifier.height(28.dp), contentPadding=PaddingValues(horizontal=8.dp)) {
                    Text("alle lukkede", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
private fun MemberChipLabel(m: Member) {
    Row(verticalAlignment = Alignment.CenterVertically) { Text(m.name, style = MaterialTheme.typography.labelSmall) }
}
@Composable
private fun MemberChipIcon(m: Member) {
    // Any exception thrown while turning the colour string into a Color is caught. The square then
    // falls back to the theme's primary colour.
    val c = runCatching { Color(m.color.orEmpty().toColorInt()) }
        .getOrElse { MaterialTheme.colorScheme.primary }
    Box(Modifier.size(14.dp).clip(RoundedCornerShape(3.dp)).background(c))
}

@Composable
private fun TabChipLabel(counts: Map<String, Int>, k: String, l: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(l, style = MaterialTheme.typography.labelSmall)
        // A missing key counts as 0, and a badge appears only for counts above 0. For example,
        // counts {"done" to 0} shows no badge on "Færdig".
        if ((counts[k] ?: 0) > 0) {
            Spacer(Modifier.width(4.dp))
            Badge(containerColor = MaterialTheme.colorScheme.secondary) {
                // counts[k] is read a second time here. It is non-null because the check above
                // passed.
                Text("${counts[k]}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
