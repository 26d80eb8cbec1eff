/*
 * Pairing happens in two steps, chosen by whether state.pendingToken is set. While it is null, the
 * form collects address, name and password and hands them to onPair together with the device name.
 * Once a token is pending, the form gives way to one button per library offered, and a tap calls
 * onChoose with that library. The typed fields are kept with rememberSaveable, so they survive
 * rotation. The spinner, the greeting, the libraries and any error all come from PairingState.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import za.co.telnoto.photos.data.Library

/** Pair this phone with an archive: its address, a name and password, then a collection. */
@Composable
fun PairScreen(
    state: PairingState,
    deviceName: String,
    onPair: (url: String, username: String, password: String, deviceName: String) -> Unit,
    onChoose: (Library) -> Unit,
) {
    // Saveable state keeps what was typed across configuration changes; the password is kept the
    // same way.
    var url by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Pair with your photo archive", style = MaterialTheme.typography.headlineSmall)
            // The form shows only until the caller has a token; after that, what was typed stays
            // held but is not shown.
            if (state.pendingToken == null) {
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Server address") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Name") },
                    singleLine = true)
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                Text("This phone pairs as \"$deviceName\".", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // While a request is working, the spinner replaces the button, so a second pairing
                // request cannot be sent.
                if (state.working) CircularProgressIndicator()
                else Button(onClick = { onPair(url, username, password, deviceName) }) { Text("Pair") }
            } else {
                // The greeting uses the name the caller stored with the pending token.
                Text("Hello ${state.pendingName}. Which collection should this phone back up into?")
                state.pendingLibraries.forEach { library ->
                    OutlinedButton(onClick = { onChoose(library) }, Modifier.fillMaxWidth()) { Text(library.name) }
                }
            }
            // Errors appear below whichever step is showing.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
