/*
 * Lists collection items, optionally limited to one page and sorted by name without regard to
 * case, and lets the user view, add, edit or delete them. Three pieces of local state drive the
 * dialogs: `viewing` opens a read-only dialog, and `showAdd` or `editing` opens `CollectionDialog`
 * for a new or existing item. The view dialog's edit button moves its item from `viewing` into
 * `editing`, so only one dialog is up at a time. `CollectionDialog` keeps its own draft name and
 * image, uploads picked or photographed images through `vm.repo`, and hands the result back
 * through `onSave` for the caller to write to the `collection_items` table.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.CollectionItem
import dk.welrodor.app.data.rec
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.PickedImage
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.ui.rememberCameraPicker
import dk.welrodor.app.ui.rememberImagePicker
import dk.welrodor.app.ui.resolveImageUrl

@Composable
fun CollectionScreenContent(
    vm: AppViewModel,
    pageId: Int?,
    title: String,
    onSettings: () -> Unit,
) {
    // The list below is recomputed from this state on every recomposition, so it reflects whatever
    // tables the view model currently exposes.
    val state by vm.state.collectAsStateWithLifecycle()
    // At most one item is edited and one viewed at a time; a non-null `editing` alone is enough to
    // open the edit dialog.
    var editing by remember { mutableStateOf<CollectionItem?>(null) }
    var viewing by remember { mutableStateOf<CollectionItem?>(null) }
    var showAdd by remember { mutableStateOf(false) }

    // Without a page id every item in the collection is shown
    val items = state.tables.collection
        .filter { pageId == null || it.pageId == pageId }
        .sortedBy { it.name.lowercase() }

    // Zero content insets mean the `inner` padding only accounts for the top bar, not the system
    // bars.
    Scaffold(
        topBar = {
            WelrodorTopBar(
                title,
                actions = { CollectionScreenTopBarActions(onSettings, DelegatedState({ showAdd }, { showAdd = it })).invoke(this) },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The placeholder is the only row when the filter leaves nothing, because `items(0)`
            // below emits no rows.
            if (items.isEmpty()) {
                item {
                    Text("Ingen elementer endnu.")
                }
            }
            // Rows are keyed by item id so each row keeps its state when a rename reorders the
            // list; Compose requires these keys to be unique within the list. Each row gets a
            // getter and setter for `viewing`.
            items(items.size, key = { items[it].id }) { index -> CollectionItemContent(items, DelegatedState({ viewing }, { viewing = it }), vm).invoke(this, index) }
        }
    }

    // Dismissing, closing and editing all clear `viewing`. Editing then sets `editing`, so the
    // edit dialog replaces this one.
    viewing?.let { item ->
        AlertDialog(
            onDismissRequest = { viewing = null },
            confirmButton = {
                TextButton(onClick = { viewing = null }) { Text("Luk") }
            },
            dismissButton = {
                TextButton(onClick = { viewing = null; editing = item }) { Text("Rediger") }
            },
            title = { Text(item.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both null and blank image paths skip the picture, leaving the dialog with
                    // only its title.
                    if (!item.image.isNullOrBlank()) {
                        AsyncImage(
                            model = resolveImageUrl(vm.baseUrl, item.image),
                            contentDescription = item.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            },
        )
    }
    // When `editing` is set it wins, and `item` is non-null. When only `showAdd` is set, `item` is
    // null and the dialog creates a new record.
    if (showAdd || editing != null) {
        // For a new record the id is null. An edited item keeps its own pageId, while a new one
        // takes the screen's pageId, which is null when the screen lists every page.
        val item = editing
        CollectionDialog(
            vm = vm,
            initial = item,
            onDismiss = { showAdd = false; editing = null },
            onSave = { name, image ->
                vm.repo.save(
                    "collection_items",
                    rec("id" to item?.id, "name" to name, "image" to image, "pageId" to (item?.pageId ?: pageId)),
                )
                showAdd = false; editing = null
            },
            onDelete = if (item == null) null else ({
                // Deleting closes the dialog right after the call, without waiting on any result
                // from the repository.
                vm.repo.delete("collection_items", item.id)
                editing = null
            }),
        )
    }
}

/**
 * Edit form for one item; `onDelete` is null for a new item, which hides the delete button.
 */
@Composable
private fun CollectionDialog(
    vm: AppViewModel,
    initial: CollectionItem?,
    onDismiss: () -> Unit,
    onSave: (String, String?) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // These drafts are seeded from `initial` only when the dialog enters composition. The caller
    // removes the dialog when closed, so each opening starts fresh.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var image by remember { mutableStateOf(initial?.image) }
    var uploading by remember { mutableStateOf(false) }

    // While an upload runs, Save and both picker buttons are disabled. A null path from the
    // callback leaves the previous image in place but still re-enables them.
    fun upload(picked: PickedImage) {
        uploading = true
        vm.repo.uploadImage(
            "collection_upload",
            picked.bytes,
            picked.fileName,
            picked.mimeType,
        ) { path ->
            uploading = false
            if (path != null) image = path
        }
    }
    // The gallery and camera pickers both feed the same upload routine.
    val pickImage = rememberImagePicker { picked -> upload(picked) }
    val takePhoto = rememberCameraPicker { picked -> upload(picked) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(name.trim(), image) },
                enabled = name.isNotBlank() && !uploading,
            ) { Text("Gem") }
        },
        dismissButton = {
            Row {
                if (onDelete != null) {
                    TextButton(onClick = onDelete) {
                        Text("Slet", color = MaterialTheme.colorScheme.error)
                    }
                }
                TextButton(onClick = onDismiss) { Text("Annuller") }
            }
        },
        title = { Text(if (initial == null) "Tilføj til samling" else "Rediger") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextField(
                    name,
                    { name = it },
                    label = { Text("Navn") },
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The thumbnail and its spacer appear only for a non-blank path, so the
                    // buttons shift left when there is no image.
                    if (!image.isNullOrBlank()) {
                        AsyncImage(
                            model = resolveImageUrl(vm.baseUrl, image),
                            contentDescription = "Billede",
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    // The label comes from a helper that is given read and write access to
                    // `uploading`.
                    OutlinedButton(
                        onClick = pickImage,
                        enabled = !uploading,
                        content = { CollectionDialogUploadingText(DelegatedState({ uploading }, { uploading = it })).invoke(this) },
                    )
                    Spacer(Modifier.width(6.dp))
                    OutlinedButton(onClick = takePhoto, enabled = !uploading) { Text("Tag nyt") }
                    if (!image.isNullOrBlank()) {
                        // This only clears the draft. The stored item loses its image only when
                        // Save passes the null image on.
                        TextButton(onClick = { image = null }) { Text("Fjern billede") }
                    }
                }
            }
        },
    )
}
