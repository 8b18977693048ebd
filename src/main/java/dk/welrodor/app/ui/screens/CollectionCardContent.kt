/*
 * Renders the body of one collection item's card as a composable function object that takes a
 * ColumnScope. It draws a padded, vertically centred row: an optional cropped thumbnail, then the
 * item's name. The thumbnail URL comes from resolveImageUrl, which gets the view model's baseUrl
 * and the item's image path.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.CollectionItem
import dk.welrodor.app.ui.resolveImageUrl

/**
 * The class implements the ColumnScope content function type, so an instance can be passed
 * wherever such a content lambda is expected.
 */
internal class CollectionCardContent(
    private val item: CollectionItem,
    private val vm: AppViewModel,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Thumbnail only when the item has an image.
            if (!item.image.isNullOrBlank()) {
                // Crop fills the 48 dp square and trims any overflow before the 10 dp rounded
                // clip. The item name also serves as the accessibility description.
                AsyncImage(
                    model = resolveImageUrl(vm.baseUrl, item.image),
                    contentDescription = item.name,
                    modifier =
                        Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                // The spacer is inside the if, so a card without an image has no leading gap.
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the name all the row width left after the thumbnail and spacer.
            Text(
                item.name,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
