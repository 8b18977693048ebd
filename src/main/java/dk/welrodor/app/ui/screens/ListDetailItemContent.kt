/*
 * Draws one row of the list-detail lazy list as a callable object that the list invokes with an
 * index. It shows a checkbox, the item text (struck through when checked), an optional
 * amount/unit/price line, an optional "Gentages" badge and, in edit mode, a delete button. Each
 * tap goes to a remembered action object built from the view model and the item. The editMode and
 * adding states belong to the caller: editMode decides whether the badge can be tapped and whether
 * delete appears.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Item
import dk.welrodor.app.data.TodoList

// Row content for a single item in the list detail screen.
class ListDetailItemContent(
    private val items: List<Item>,
    private val editMode: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val adding: MutableState<Boolean>,
    private val list: TodoList?,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on the editMode state object, the item and vm, so the action is reused across
        // recompositions and rebuilt only when one of those keys changes.
        val openAction = remember(editMode, item, vm) { OpenItemAction(item, vm, editMode, adding) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = openAction)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checkbox passes the requested new checked value to this action and does not flip
            // item.checked itself, so the box changes only when the item in items changes.
            val toggleAction = remember(vm, item) { ToggleItemAction(vm, item) }
            Checkbox(
                checked = item.checked,
                onCheckedChange = toggleAction,
                colors = CheckboxDefaults.colors(checkedColor = Color(0xFF16A34A), checkmarkColor = Color.White),
            )
            Column(modifier = Modifier.weight(1f)) {
                val textColor = if (item.checked) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
                Text(
                    text = item.text,
                    style = MaterialTheme.typography.bodyLarge,
                    color = textColor,
                    textDecoration = if (item.checked) TextDecoration.LineThrough else null,
                )
                // Examples: amount set and unit "kg" give formatAmount(amount) then " kg", with "
                // · <formatMoney(price)> kr." added if price is set. No amount but unit "stk"
                // gives "stk". Only price gives "· <price> kr.". Trim drops the trailing space.
                val details = buildString {
                    if (item.amount != null) append("${formatAmount(item.amount)} ${item.unit ?: ""} ")
                    else if (!item.unit.isNullOrBlank()) append("${item.unit} ")
                    if (item.price != null) append("· ${formatMoney(item.price)} kr.")
                }.trim()
                // With no amount, a blank unit and no price, details is empty, so the second line
                // is skipped.
                if (details.isNotEmpty()) {
                    Text(details, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The recurring badge only applies to lists with a repeat schedule.
            val rep = list?.takeIf { it.repeat != null && it.repeat != "none" }
            // Outside edit mode, the badge appears only on items with recurring == 1. In edit mode
            // it appears on every item, so a user can tap it to change the flag. If the list has
            // no repeat schedule, the badge never appears.
            val showRec = rep != null && (editMode.value || item.recurring == 1)
            if (showRec) {
                // Clip comes before clickable, so the tap ripple stays inside the pill shape (50
                // percent corners). Padding comes after, so the padded area also takes taps.
                val recModifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .then(
                        if (editMode.value) {
                            val editRecurringAction = remember(vm, item) { EditRecurringAction(vm, item) }
                            Modifier.clickable(onClick = editRecurringAction)
                        } else {
                            Modifier
                        }
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                Row(
                    modifier = recModifier,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val icon = Icons.Filled.CheckCircle
                    // Unmarked items only reach this branch in edit mode. There they show in the
                    // outline color to set them apart from green recurring items.
                    val tint = if (item.recurring == 1) Color(0xFF16A34A) else MaterialTheme.colorScheme.outline
                    Icon(icon, null, modifier = Modifier.size(18.dp), tint = tint)
                    Spacer(modifier = Modifier.width(3.dp))
                    val labelColor = if (item.recurring == 1) Color(0xFF16A34A) else MaterialTheme.colorScheme.onSurfaceVariant
                    Text("Gentages", style = MaterialTheme.typography.labelSmall, color = labelColor)
                }
            }
            // Deleting is possible only in edit mode, which keeps normal taps from removing items.
            if (editMode.value) {
                val deleteAction = remember(vm, item) { DeleteItemAction(vm, item) }
                IconButton(onClick = deleteAction) { Icon(Icons.Default.Delete, null) }
            }
        }
    }
}
