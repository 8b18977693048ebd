/*
 * Renders one dish as a full-width text row in a lazy list. It looks the dish up by position in
 * the held list and passes the tapped dish to onPick.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.welrodor.app.data.Dish

// items(...) content: one clickable row per dish
class DishPickerItem(private val items: List<Dish>, private val onPick: (Dish) -> Unit): @Composable (LazyItemScope, Int) -> Unit {
  /**
   * The index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
   */
  @Composable
  override operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index refers to the same list the key reads.
    val item = items[index]
    // clickable comes before padding in the chain, so the tap area also covers the 4dp side and
    // 12dp vertical padding, not just the text.
    Text(item.name, modifier = Modifier.fillMaxWidth().clickable(onClick = { onPick(item) }).padding(horizontal = 4.dp, vertical = 12.dp), style = MaterialTheme.typography.bodyLarge)
  }
}
