/*
 * Shows the dishes for one page as a list of cards, and opens dialogs for viewing, the recipe,
 * creating or editing a dish, and the library of meal parts. Which dialog is open lives in
 * remembered state in DishesScreen, and each dialog closes by clearing that state through its
 * dismiss callback. Writes go straight to vm.repo by table name through save, delete and
 * uploadImage, and the lists are drawn only from vm.state, never changed locally. DishDialog keeps
 * its own copies of the fields and passes them as mutable state to its save button.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.DishDraftItem
import dk.welrodor.app.data.DishItem
import dk.welrodor.app.data.MealPart
import dk.welrodor.app.data.rec
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.ui.rememberImagePicker
import dk.welrodor.app.ui.resolveImageUrl

/** Slags dele, som en ret samles af, med overskrift. */
private val dishPartKinds = listOf("meat" to "Kød", "side" to "Tilbehør", "ingredient" to "Ingredienser")

/** Retter / opskrifter for en side: liste, visning, redigering og ingrediensbiblioteket (meal_parts). */
@Composable
fun DishesScreen(vm: AppViewModel, pageId: Int, title: String, onSettings: () -> Unit) {
    // The screen recomposes from this snapshot of the view model state, which is collected only
    // while the lifecycle is at least STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // These are MutableState objects, not delegated vars, because they are handed to the top-bar
    // actions and to the card click helper.
    val showParts = remember { mutableStateOf(false) }
    val showAdd = remember { mutableStateOf(false) }
    val viewing = remember { mutableStateOf<Dish?>(null) }
    // A non-null editing opens DishDialog for that dish. It is set only by the edit callback of
    // the view dialog.
    var editing by remember { mutableStateOf<Dish?>(null) }
    var recipeDish by remember { mutableStateOf<Dish?>(null) }

    // Retter uden side vises på alle retsider.
    val dishes = state.dishes.filter { it.pageId == null || it.pageId == pageId }.sortedBy { it.name.lowercase() }

    Scaffold(
        topBar = { WelrodorTopBar(title, actions = { DishesScreenTopBarActions(onSettings, showParts, showAdd)(this) }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (dishes.isEmpty()) item { Text("Ingen retter endnu.") }
            // Dish ids are the item keys, so they must be unique within the filtered list;
            // LazyColumn throws on a duplicate key.
            items(dishes, key = { it.id }) { dish ->
                Card(
                    Modifier.fillMaxWidth().clickable(onClick = DishesScreenSelectDish(dish, viewing)),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) { DishCardContent(dish, vm) }
            }
        }
    }

    // Ingredient lines for the viewed dish are taken from the whole state by dishId. Choosing edit
    // clears viewing first, so the view and edit dialogs never show together, while the recipe
    // dialog opens over the view that is still open.
    viewing.value?.let { dish ->
        DishViewDialog(
            vm, dish, state.dishItems.filter { it.dishId == dish.id }, { viewing.value = null },
            { viewing.value = null; editing = dish }, { recipeDish = dish },
        )
    }
    recipeDish?.let { dish -> RecipeDialog(dish, { recipeDish = null }) }

    // One DishDialog serves both add and edit: when editing is null, a fresh Dish() with id 0 is
    // used. Dismissing clears both flags, so neither path opens it again.
    if (showAdd.value || editing != null) {
        DishDialog(vm, editing ?: Dish(), pageId, state.mealParts, state.dishItems) { showAdd.value = false; editing = null }
    }
    if (showParts.value) PartsDialog(vm, state.mealParts) { showParts.value = false }
}

/** Ny eller redigeret ret; en ny ret er Dish() med id 0. */
@Composable
private fun DishDialog(vm: AppViewModel, dish: Dish, pageId: Int, parts: List<MealPart>, dishItems: List<DishItem>, onDismiss: () -> Unit) {
    // remember has no key, so the fields take the dish's values only when the dialog enters
    // composition, and they keep the edited text across recompositions.
    val name = remember { mutableStateOf(dish.name) }
    val recipe = remember { mutableStateOf(dish.recipe ?: "") }
    val image = remember { mutableStateOf(dish.image ?: "") }
    // Drafts start from this dish's ingredient lines in sortOrder. The id check keeps a new dish
    // from picking up lines whose dishId is 0.
    val drafts = remember {
        mutableStateOf(
            dishItems.filter { dish.id != 0 && it.dishId == dish.id }.sortedBy { it.sortOrder }
                .map { DishDraftItem(it.id, it.name, it.amount, it.unit) },
        )
    }
    val uploading = remember { mutableStateOf(false) }
    val partDialogKind = remember { mutableStateOf("") }
    // The chosen image is uploaded at once; the picker button stays disabled until the callback
    // runs, and a null path leaves the previous image in place.
    val pickImage = rememberImagePicker { picked ->
        uploading.value = true
        vm.repo.uploadImage("dish_upload", picked.bytes, picked.fileName, picked.mimeType) { path ->
            uploading.value = false
            if (path != null) image.value = path
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DishDialogSaveButton(vm, dish, pageId, onDismiss, name, recipe, image, drafts, uploading)() },
        dismissButton = {
            Row {
                // Delete is offered only for a stored dish, one whose id is not 0. It calls the
                // repository and closes the dialog without waiting for a result.
                if (dish.id != 0) {
                    TextButton(onClick = { vm.repo.delete("dishes", dish.id); onDismiss() }) {
                        Text("Slet", color = MaterialTheme.colorScheme.error)
                    }
                }
                TextButton(onClick = onDismiss) { Text("Annuller") }
            }
        },
        title = { Text(if (dish.id == 0) "Ny ret" else "Rediger ret") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextField(name.value, { name.value = it }, label = { Text("Navn") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (image.value.isNotBlank()) {
                        AsyncImage(
                            model = resolveImageUrl(vm.baseUrl, image.value),
                            contentDescription = "Billede",
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    OutlinedButton(onClick = pickImage, enabled = !uploading.value) { DishDialogUploadLabel(uploading)(this) }
                }
                // Each kind gets its heading and a flowing row of chips built by
                // DishDialogPartChips, which receives drafts and partDialogKind as mutable state.
                dishPartKinds.forEach { (kind, label) ->
                    Text(label, style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        DishDialogPartChips(parts, kind, drafts, partDialogKind)(this)
                    }
                }
                AppTextField(recipe.value, { recipe.value = it }, label = { Text("Opskrift") }, minLines = 3)
            }
        },
    )

    // An empty kind means the add dialog is closed. The kind is copied into a local so the save
    // callback stores the kind the dialog was opened for, and resetting it closes the dialog
    // without waiting for the repository.
    if (partDialogKind.value.isNotEmpty()) {
        val kind = partDialogKind.value
        AddPartDialog(kind, { partDialogKind.value = "" }) { n, amount, unit, noTransfer ->
            saveMealPart(vm, kind, n, amount, unit, noTransfer)
            partDialogKind.value = ""
        }
    }
}

/** Vælg eller fravælg en del: valgt er den, når et udkast har samme navn (uden hensyn til store bogstaver). */
internal fun dishDialogTogglePart(drafts: MutableState<List<DishDraftItem>>, part: MealPart) {
    // Matching ignores case, so with a draft named "Løg", toggling a part named "løg" removes it,
    // along with every other draft of that name. Otherwise the part's name, amount and unit are
    // appended as a new draft.
    val list = drafts.value
    drafts.value = if (list.any { it.name.equals(part.name, true) }) {
        list.filterNot { it.name.equals(part.name, true) }
    } else {
        list + DishDraftItem(name = part.name, amount = part.amount, unit = part.unit)
    }
}

/**
 * Stores a new meal part: id is sent as null, and the noTransfer flag is written as 1 or 0.
 */
private fun saveMealPart(vm: AppViewModel, kind: String, name: String, amount: Double?, unit: String?, noTransfer: Boolean) {
    vm.repo.save(
        "meal_parts",
        rec("id" to null, "kind" to kind, "name" to name, "amount" to amount, "unit" to unit, "noTransfer" to if (noTransfer) 1 else 0),
    )
}

/**
 * Collects a new part's name, amount text, unit and flag as strings and booleans. Parsing them and
 * calling onSave is left to AddPartDialogSaveButton, which gets all four states.
 */
@Composable
private fun AddPartDialog(kind: String, onDismiss: () -> Unit, onSave: (String, Double?, String?, Boolean) -> Unit) {
    val name = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("") }
    val noTransfer = remember { mutableStateOf(false) }
    // A kind that is not among dishPartKinds uses the raw kind string as its heading.
    val label = dishPartKinds.firstOrNull { it.first == kind }?.second ?: kind

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { AddPartDialogSaveButton(onSave, name, amount, unit, noTransfer)() },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuller") } },
        title = { Text("Tilføj · $label") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextField(name.value, { name.value = it }, label = { Text("Navn") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AppTextField(
                        amount.value, { amount.value = it }, Modifier.weight(1f), label = { Text("Mængde") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    AppTextField(unit.value, { unit.value = it }, Modifier.weight(1f), label = { Text("Enhed") }, singleLine = true)
                }
                // The never-transfer checkbox appears only for the ingredient kind; for meat and
                // side, noTransfer stays false.
                if (kind == "ingredient") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(noTransfer.value, { noTransfer.value = it })
                        Text("Overfør aldrig til indkøbslisten")
                    }
                }
            }
        },
    )
}

/** Ingrediensbiblioteket: delene efter slags, med tilføj og slet. */
@Composable
private fun PartsDialog(vm: AppViewModel, parts: List<MealPart>, onDismiss: () -> Unit) {
    // addKind names the kind the add dialog is open for, and the empty string means it is closed.
    var addKind by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Luk") } },
        title = { Text("Ingredienser") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                dishPartKinds.forEach { (kind, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        TextButton(onClick = { addKind = kind }) { Text("+ Tilføj") }
                    }
                    // Within each kind, parts are ordered by lowercase name. Parts whose kind
                    // matches none of the three listed kinds are never shown here.
                    parts.filter { it.kind == kind }.sortedBy { it.name.lowercase() }.forEach { part ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { DishDialogPartLabel(part)() }
                            // noTransfer is compared with 1, the same encoding that saveMealPart
                            // writes.
                            if (part.noTransfer == 1) {
                                Text("Overfør aldrig", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                            // Deletion runs at once, with no confirmation step.
                            IconButton(onClick = { vm.repo.delete("meal_parts", part.id) }) { Icon(Icons.Default.Delete, "Slet") }
                        }
                    }
                }
            }
        },
    )
    // This follows the same flow as in DishDialog: the kind is captured, the part is saved, and
    // the dialog closes straight away.
    if (addKind.isNotEmpty()) {
        val kind = addKind
        AddPartDialog(kind, { addKind = "" }) { n, amount, unit, noTransfer ->
            saveMealPart(vm, kind, n, amount, unit, noTransfer)
            addKind = ""
        }
    }
}
