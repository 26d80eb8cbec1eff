/*
 * Asks the user to confirm a category download, showing its picture count and its size in readable
 * units.
 */
package za.co.telnoto.photos.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import za.co.telnoto.photos.data.Album

/** Offer a category as a zip, with its size fresh from the server. */
@Composable
fun DownloadDialog(download: Album, onStart: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Download \"${download.name}\"?") },
        text = { Text("${download.count} pictures, ${sizeText(download.bytes)}, as one zip file.") },
        confirmButton = { TextButton(onClick = onStart) { Text("Download") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}

/** 1536 bytes read "1.5 KB". */
internal fun sizeText(bytes: Long): String = when {
    // Binary units: each threshold and divisor is a power of 1024, shown with one decimal in the
    // default locale. For example, 5242880 bytes reads "5.0 MB", and 1023 reads "1023 bytes".
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> "%.1f KB".format(bytes / (1L shl 10).toDouble())
    else -> "$bytes bytes"
}
