/*
 * Shows the category list, a field to create a category, and confirm dialogs for renaming and
 * deleting. The screen keeps only local UI state: the new-name text and which album, if any, has a
 * rename or delete dialog open. Every change goes up through the callbacks, and the list redraws
 * from the state passed in. A dialog shows while its album is set and closes by clearing it,
 * whether confirmed or dismissed.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.telnoto.photos.data.Album

/** The categories: create, open, rename, delete and download them. */
@Composable
fun CategoriesScreen(
    state: CategoriesState,
    onLoad: () -> Unit,
    onOpen: (Album) -> Unit,
    onCreate: (String) -> Unit,
    onRename: (Album, String) -> Unit,
    onDelete: (Album) -> Unit,
    onDownload: (Album) -> Unit,
) {
    // Cleared as soon as Create is pressed, whatever the callback does with the name.
    var newName by remember { mutableStateOf("") }
    // Non-null while the rename dialog is open for that album; deleting works the same way for the
    // delete dialog.
    var renaming by remember { mutableStateOf<Album?>(null) }
    var deleting by remember { mutableStateOf<Album?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newName, { newName = it }, Modifier.weight(1f), label = { Text("New category") },
                singleLine = true)
            // The text is sent as typed, blank included; any check is left to onCreate.
            Button(onClick = { onCreate(newName); newName = "" }, Modifier.padding(start = 8.dp)) { Text("Create") }
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.fillMaxSize()) {
            // The empty prompt waits until loading ends, so a first load shows the progress bar
            // rather than the prompt.
            if (state.items.isEmpty() && !state.loading) item {
                TextButton(onClick = onLoad, Modifier.padding(12.dp)) { Text("No categories yet. Reload") }
            }
            // Rows are keyed by uid so they keep their identity when the list changes; LazyColumn
            // throws on duplicate keys.
            items(state.items, key = { it.uid }) { album ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(album) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(album.name)
                        val kind = if (album.personal) "mine" else "shared"
                        // Example: 12 pictures, personal, not editable reads "12 pictures · mine ·
                        // read only".
                        val access = if (album.canEdit) "" else " · read only"
                        Text(
                            "${album.count} pictures · $kind$access", fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // A category with no pictures cannot be downloaded.
                    TextButton(onClick = { onDownload(album) }, enabled = album.count > 0) { Text("Download") }
                    // Rename and Delete appear only for albums that may be changed.
                    if (album.canEdit) {
                        TextButton(onClick = { renaming = album }) { Text("Rename") }
                        TextButton(onClick = { deleting = album }) { Text("Delete") }
                    }
                }
            }
        }
    }
    renaming?.let { album ->
        var name by remember(album) { mutableStateOf(album.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Rename \"${album.name}\"") },
            text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") }) },
            confirmButton = { TextButton(onClick = { onRename(album, name); renaming = null }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
        )
    }
    // onDelete runs only from the confirm button; dismissing or Keep just closes the dialog.
    deleting?.let { album ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete \"${album.name}\"?") },
            text = { Text("The pictures stay in the archive.") },
            confirmButton = { TextButton(onClick = { onDelete(album); deleting = null }) { Text("Delete it") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Keep") } },
        )
    }
}
