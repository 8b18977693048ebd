/*
 * Renders one dish as a padded row inside a card's column: an optional rounded thumbnail, then the
 * dish name with a recipe marker underneath. The image and the marker each appear only when their
 * string is neither null nor blank, so a dish with neither shows just its name. The image address
 * is built by resolveImageUrl from the view model's baseUrl and the dish's image value.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Icon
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
import dk.welrodor.app.data.Dish
import dk.welrodor.app.ui.resolveImageUrl

/** Card content for a dish: optional thumbnail, name and a marker when a recipe exists. */
@Composable
internal fun ColumnScope.DishCardContent(
    dish: Dish,
    model: AppViewModel,
) {

    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty or whitespace-only image skips both the thumbnail and its spacer, so the name
        // starts right at the 14 dp padding.
        if (!dish.image.isNullOrBlank()) {
            // Crop scales the picture to fill the 56 dp square and cuts off the overflow. The clip
            // then rounds the square's corners by 10 dp.
            AsyncImage(
                model = resolveImageUrl(model.baseUrl, dish.image),
                contentDescription = dish.name,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
            // This spacer sits inside the same branch as the image, so no 12 dp gap is left when
            // there is no thumbnail.
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives this column whatever row width remains after the thumbnail and spacer,
        // so long names wrap within that space.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = dish.name,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The marker follows the same blank check as the image. Its Danish description is what
            // accessibility services read.
            if (!dish.recipe.isNullOrBlank()) {
                Icon(
                    Icons.Outlined.MenuBook,
                    contentDescription = "Har opskrift",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
