/*
 * Renames a category on the server, then updates the cached category list and the open gallery's
 * album name to match, or posts a notice if the call failed.
 */
package za.co.telnoto.photos.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.telnoto.photos.data.Album

fun AppViewModel.renameCategory(album: Album, name: String) {
    viewModelScope.launch {
        // After trimming, a blank name or one equal to the current name sends no request.
        if (name.isBlank() || name.trim() == album.name) return@launch
        val done = withContext(Dispatchers.IO) { renameCategoryDone(album, name) }
        if (done.isSuccess) {
            _categories.value = _categories.value.copy(items = _categories.value.items.map {
                if (it.uid == album.uid) it.copy(name = name.trim()) else it
            })
            if (_gallery.value.albumUid == album.uid) _gallery.value = _gallery.value.copy(albumName = name.trim())
        }
        done.exceptionOrNull()?.let { _notice.value = describeCategory(it) }
    }
}
