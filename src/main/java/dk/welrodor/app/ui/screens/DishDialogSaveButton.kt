/*
 * Composable save button for the dish dialog. On click it passes the dialog's name, recipe, image,
 * page id and draft parts to the repository's saveDish, then closes the dialog. All values are
 * read at click time.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.DishDraftItem

/** Save button inside [DishDialog]. */
internal class DishDialogSaveButton(
    private val model: AppViewModel,
    private val dish: Dish,
    private val pageId: Int?,
    private val onDismiss: () -> Unit,
    private val name: MutableState<String>,
    private val recipe: MutableState<String>,
    private val image: MutableState<String>,
    private val drafts: MutableState<List<DishDraftItem>>,
    private val uploading: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // saveDish is called before onDismiss, so the dismissal runs only after that call returns.
        // The recipe is trimmed and stored as null when blank, while the image value is passed as
        // is. The button is disabled while the name is blank or an upload is in progress.
        TextButton(
            onClick = {
                model.repo.saveDish(
                    dish, name.value.trim(), recipe.value.trim().ifBlank { null },
                    image.value, pageId, drafts.value,
                )
                onDismiss()
            },
            enabled = name.value.isNotBlank() && !uploading.value,
        ) { Text("Gem") }
    }
}
