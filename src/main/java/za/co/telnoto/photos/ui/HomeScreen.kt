/*
 * Draws the home page entirely from the values passed in: the pairing and counts from config and
 * counts, the live backup from a WorkManager WorkInfo, and the folder, sort and update choices.
 * The screen keeps no state apart from its scroll position. Every tap goes out through a callback,
 * and the page changes only when the caller passes new values back. The progress block reads what
 * the worker publishes under BackupWorker's keys, so the stage words matched here must be the ones
 * the worker writes.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import java.text.DateFormat
import kotlinx.coroutines.Job
import java.util.Date
import za.co.telnoto.photos.data.Config
import za.co.telnoto.photos.data.Update
import za.co.telnoto.photos.work.BackupWorker

/** The pairing, the counts, the backup and its settings, an update, and unpairing. */
@Composable
fun HomeScreen(
    config: Config,
    counts: Counts,
    work: WorkInfo?,
    folders: List<FolderChoice>,
    onToggleFolder: (String) -> Job,
    onToggleSubfolders: (String) -> Job,
    onSetSort: (String) -> Job,
    onSyncNow: () -> Unit,
    update: Update?,
    updateProgress: Float?,
    onInstallUpdate: () -> Unit,
    onSetPreferences: (auto: Boolean, wifiOnly: Boolean, chargingOnly: Boolean) -> Unit,
    onStopBackup: () -> Unit,
    onUnpair: () -> Unit,
) {
    // Muted colour for the secondary lines: the address, the last run time and the waiting note.
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("${config.personName} · ${config.libraryName}", style = MaterialTheme.typography.titleMedium)
        Text(config.baseUrl, color = dim)
        Text("${counts.onPhone} on this phone · ${counts.backedUp} backed up")
        // A lastRunAt of zero or less means no run is recorded, so both the time and the summary
        // are hidden.
        if (config.lastRunAt > 0) {
            Text("Last run ${DateFormat.getDateTimeInstance().format(Date(config.lastRunAt))}", color = dim)
            Text(config.lastRunSummary)
        }

        // Progress shows only for a running job. Any other state, including a null WorkInfo before
        // anything was queued, shows the Back up now button instead.
        if (work?.state == WorkInfo.State.RUNNING) {
            val p = work.progress
            // Keys the worker has not written yet read as 0.
            val done = p.getInt(BackupWorker.KEY_DONE, 0)
            val total = p.getInt(BackupWorker.KEY_TOTAL, 0)
            // While uploading, the count is done + 1 because it names the file being sent, not the
            // ones finished. For example, done 2 of total 5 reads "Sending 3 of 5". A missing or
            // unknown stage falls back to "Backing up".
            Text(
                when (p.getString(BackupWorker.KEY_STAGE)) {
                    "hashing" -> "Checking $done of $total"
                    "sorting" -> "Telling the archive where things are"
                    "uploading" -> "Sending ${done + 1} of $total" +
                        (p.getString(BackupWorker.KEY_FILE_NAME)?.let { ": $it" } ?: "")
                    else -> "Backing up"
                },
            )
            // The bar is determinate only when a total is known; for example, done 3 of total 12
            // gives 0.25. A total of 0 would divide by zero, so an indeterminate bar is shown
            // instead.
            if (total > 0) LinearProgressIndicator({ done / total.toFloat() }, Modifier.fillMaxWidth())
            else LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // A queued job still shows the Back up now button under the waiting note.
            if (work?.state == WorkInfo.State.ENQUEUED) Text("Backup waiting to start", color = dim)
            Button(onClick = onSyncNow) { Text("Back up now") }
        }
        // Stop is offered both while the job is queued and while it runs.
        if (work?.state == WorkInfo.State.RUNNING || work?.state == WorkInfo.State.ENQUEUED) {
            OutlinedButton(onClick = onStopBackup) { Text("Stop backup") }
        }

        // Each row passes all three preferences: the changed one from it, and the other two as
        // config holds them now. The Switch gets a null callback, so the whole row takes the tap
        // and the switch only shows the state.
        Row(Modifier.fillMaxWidth().toggleable(config.autoBackup) { onSetPreferences(it, config.wifiOnly, config.whileChargingOnly) }, verticalAlignment = Alignment.CenterVertically) {
            Text("Back up automatically", Modifier.weight(1f))
            Switch(config.autoBackup, null)
        }
        Row(Modifier.fillMaxWidth().toggleable(config.wifiOnly) { onSetPreferences(config.autoBackup, it, config.whileChargingOnly) }, verticalAlignment = Alignment.CenterVertically) {
            Text("Only on wi-fi", Modifier.weight(1f))
            Switch(config.wifiOnly, null)
        }
        Row(Modifier.fillMaxWidth().toggleable(config.whileChargingOnly) { onSetPreferences(config.autoBackup, config.wifiOnly, it) }, verticalAlignment = Alignment.CenterVertically) {
            Text("Only while charging", Modifier.weight(1f))
            Switch(config.whileChargingOnly, null)
        }

        Text("Folders to back up", style = MaterialTheme.typography.titleSmall)
        // Each row toggles its folder by name. The Job the callback returns is not used here.
        folders.forEach { folder ->
            Row(
                Modifier.fillMaxWidth().toggleable(folder.selected) { onToggleFolder(folder.name) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(folder.selected, null)
                Text("${folder.name} (${folder.count})", Modifier.weight(1f))
                // The button shows only when another listed folder lies under this one. For
                // example, "DCIM/Camera" gives "DCIM" the button, but "DCIM2" does not. The check
                // scans the whole list for every row.
                if (folders.any { it.name.startsWith(folder.name + "/") }) {
                    TextButton(onClick = { onToggleSubfolders(folder.name) }) { Text("With subfolders") }
                }
            }
        }

        Text("Gallery order", style = MaterialTheme.typography.titleSmall)
        // The first of each pair is the value kept in config.sort and sent to onSetSort. If
        // config.sort matches neither value, neither button is selected.
        listOf("newest" to "Newest first", "oldest" to "Oldest first").forEach { (sort, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(config.sort == sort) { onSetSort(sort) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(config.sort == sort, null)
                Text(label)
            }
        }

        if (update != null) {
            Text("Version ${update.versionName} is available", style = MaterialTheme.typography.titleSmall)
            // While updateProgress is non-null, the download bar replaces the install button, so
            // the install cannot be started twice.
            if (updateProgress != null) LinearProgressIndicator({ updateProgress }, Modifier.fillMaxWidth())
            else Button(onClick = onInstallUpdate) { Text("Install update") }
        }

        OutlinedButton(onClick = onUnpair) { Text("Unpair this phone") }
    }
}
