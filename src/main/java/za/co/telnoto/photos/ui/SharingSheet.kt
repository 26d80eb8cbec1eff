/*
 * Shows a bottom sheet for sharing one folder. The top half sends onCreate the typed email and the
 * notes flag. Below that it lists ShareState's two sides. Shares made by me are listed per person,
 * each with a Stop button that sends the share's uid and the person's user uid to onToggle. Shares
 * made with me are listed read-only. The email and switch are plain remember state, so they reset
 * when the sheet leaves composition. Loading and error come only from the state passed in.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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

/** Share the open folder with a person, and see what is shared both ways. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharingSheet(
    state: ShareState,
    folder: String,
    onToggle: (shUid: Long, personUid: Int) -> Unit,
    onCreate: (email: String, canAnnotate: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Not saveable: closing the sheet or recreating the activity clears what was typed.
    var email by remember { mutableStateOf("") }
    var canAnnotate by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Share \"$folder\"", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Their email address") },
                singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("May add notes", Modifier.weight(1f))
                // The switch is local state and reaches the caller only when Share is pressed.
                Switch(canAnnotate, { canAnnotate = it })
            }
            // The button is disabled while loading, so a second create is not sent. The email is
            // passed exactly as typed, and neither field is cleared afterwards.
            Button(onClick = { onCreate(email, canAnnotate) }, enabled = !state.loading) { Text("Share") }
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Text("Shared by me", style = MaterialTheme.typography.titleSmall)
            // An empty list shows a placeholder instead of leaving the heading bare.
            if (state.byMe.isEmpty()) Text("Nothing yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            state.byMe.forEach { share ->
                Text(share.folder.ifBlank { share.name })
                share.people.forEach { person ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each person is indented under their share, with what they may do added
                        // to the name.
                        Text(
                            person.name + if (person.canAnnotate) " · may add notes" else " · view only",
                            Modifier.weight(1f).padding(start = 12.dp),
                        )
                        // Passes the share's uid and the person's user uid, which is the pair
                        // onToggle expects.
                        TextButton(onClick = { onToggle(share.uid, person.userUid) }) { Text("Stop") }
                    }
                }
            }

            Text("Shared with me", style = MaterialTheme.typography.titleSmall)
            if (state.withMe.isEmpty()) Text("Nothing yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            state.withMe.forEach { share ->
                Text("${share.name} from ${share.by}" + if (share.canAnnotate) " · may add notes" else " · view only")
            }
        }
    }
}
