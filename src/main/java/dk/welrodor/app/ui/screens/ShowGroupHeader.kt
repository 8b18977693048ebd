/*
 * Draws a clickable header row for one platform's group of shows, with a platform color dot, the
 * platform name, the group's show count and an arrow. Clicking writes a new set into collapsed
 * that adds or removes the platform. The toggle and the arrow both read collapsedGroups, not
 * collapsed.value, so the caller must pass the current set.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dk.welrodor.app.data.Show

@Composable
fun LazyItemScope.ShowGroupHeader(
    collapsedGroups: Set<String>,
    platform: String,
    collapsed: MutableState<Set<String>>,
    groupShows: List<Show>,
) {
    // The new set is built from collapsedGroups: for example, with collapsedGroups {A}, clicking
    // platform B writes {A, B}, and clicking A again writes the empty set.
    Row(
        Modifier.fillMaxWidth().clickable {
            // Toggle this platform's group between collapsed and expanded
            collapsed.value = if (platform in collapsedGroups) collapsedGroups - platform else collapsedGroups + platform
        }.padding(top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(showPlatformColor(platform)))
        Spacer(Modifier.width(8.dp))
        // Weight 1f gives the name all leftover width, which pushes the count and arrow to the
        // right edge.
        Text(platform, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        Text("${groupShows.size}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(6.dp))
        // ▸ marks a collapsed group and ▾ an expanded one.
        Text(if (platform in collapsedGroups) "▸" else "▾")
    }
}
