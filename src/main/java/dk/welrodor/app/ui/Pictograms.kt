/*
 * Defines a fixed catalogue of pictograms, each pairing a string key with a Danish label and a
 * Material outlined icon, plus two composables that draw them. Callers keep only the key:
 * pictogram resolves it back to its entry, PictogramIcon draws that entry's icon, and
 * PictogramPicker lays every entry out as a tappable grid and reports the tapped key through
 * onSelect. The picker holds no selection state of its own, so the caller must feed the new key
 * back in as selected for the highlight to move.
 */
package dk.welrodor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessAlarm
import androidx.compose.material.icons.outlined.Bathtub
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.BreakfastDining
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Celebration
import androidx.compose.material.icons.outlined.Church
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.DirectionsBike
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalLaundryService
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * List order is both the order shown in the picker and the search order for pictogram, so keys
 * must stay unique because the first match wins; renaming a key means any string still holding the
 * old key no longer resolves.
 */
val PictogramOptions = listOf(
    PictogramOption("event", "Aftale", Icons.Outlined.Event),
    PictogramOption("school", "Skole", Icons.Outlined.School),
    PictogramOption("work", "Arbejde", Icons.Outlined.Work),
    PictogramOption("food", "Mad", Icons.Outlined.Restaurant),
    PictogramOption("bed", "Sove", Icons.Outlined.Bedtime),
    PictogramOption("car", "Kørsel", Icons.Outlined.DirectionsCar),
    PictogramOption("sport", "Sport", Icons.Outlined.SportsSoccer),
    PictogramOption("medicine", "Medicin", Icons.Outlined.Medication),
    PictogramOption("home", "Hjemme", Icons.Outlined.Home),
    PictogramOption("shop", "Indkøb", Icons.Outlined.ShoppingCart),
    PictogramOption("book", "Læse", Icons.Outlined.MenuBook),
    PictogramOption("music", "Musik", Icons.Outlined.MusicNote),
    PictogramOption("calendar", "Kalender", Icons.Outlined.CalendarMonth),
    PictogramOption("alarm", "Vækkeur", Icons.Outlined.AccessAlarm),
    PictogramOption("shower", "Bad", Icons.Outlined.Bathtub),
    PictogramOption("breakfast", "Morgenmad", Icons.Outlined.BreakfastDining),
    PictogramOption("clean", "Rengøring", Icons.Outlined.CleaningServices),
    PictogramOption("computer", "Computer", Icons.Outlined.Computer),
    PictogramOption("phone", "Telefon", Icons.Outlined.Phone),
    PictogramOption("fitness", "Træning", Icons.Outlined.FitnessCenter),
    PictogramOption("pet", "Kæledyr", Icons.Outlined.Pets),
    PictogramOption("church", "Kirke", Icons.Outlined.Church),
    PictogramOption("gaming", "Gaming", Icons.Outlined.SportsEsports),
    PictogramOption("health", "Læge", Icons.Outlined.MedicalServices),
    PictogramOption("haircut", "Frisør", Icons.Outlined.ContentCut),
    PictogramOption("laundry", "Vasketøj", Icons.Outlined.LocalLaundryService),
    PictogramOption("nature", "Natur", Icons.Outlined.Park),
    PictogramOption("party", "Fest", Icons.Outlined.Celebration),
    PictogramOption("travel", "Rejse", Icons.Outlined.Flight),
    PictogramOption("bike", "Cykel", Icons.Outlined.DirectionsBike)
)

/**
 * Linear scan using exact, case-sensitive equality: "food" returns the Mad entry, while "Food", an
 * unknown key or null returns null.
 */
fun pictogram(key: String?): PictogramOption? = PictogramOptions.find { it.key == key }

@Composable
fun PictogramIcon(key: String?, size: Dp = 20.dp) {
    // When the key does not resolve, nothing is emitted at all, so callers need no null check; the
    // label doubles as the icon's content description.
    pictogram(key)?.let { Icon(it.icon, it.label, Modifier.size(size), tint = MaterialTheme.colorScheme.primary) }
}

/**
 * Renders all entries as labelled round buttons, highlighting the one whose key equals selected
 * and calling onSelect with an entry's key when it is tapped, even if it is already selected.
 */
@Composable
fun PictogramPicker(selected: String?, onSelect: (String) -> Unit) {
    // The height is capped at 185dp with its own vertical scroll, so the 30 entries (six rows of
    // five) scroll inside the picker instead of stretching the surrounding layout.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 185.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // Five 62dp cells with four 4dp gaps need 326dp; on a narrower width FlowRow wraps sooner,
        // giving fewer than five per row.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            maxItemsInEachRow = 5
        ) {
            PictogramOptions.forEach { option ->
                val active = selected == option.key
                // Clipping before clickable keeps the touch ripple inside the circle, and the
                // padding applied after clickable lies inside the tappable area.
                Column(
                    Modifier
                        .width(62.dp)
                        .clip(CircleShape)
                        .clickable { onSelect(option.key) }
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The active entry gets the primary container colour; inactive ones use a 45
                    // percent transparent surface variant so the selected circle stands out.
                    Box(
                        Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The content description is null because the label text below already
                        // names the entry, avoiding it being announced twice.
                        Icon(
                            option.icon,
                            null,
                            Modifier.size(22.dp),
                            tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Kept to a single line at 9sp so every cell has the same height and the rows
                    // stay aligned.
                    Text(
                        option.label,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                        color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }
}
