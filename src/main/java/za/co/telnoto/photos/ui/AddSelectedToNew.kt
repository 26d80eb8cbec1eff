package za.co.telnoto.photos.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Create an album named [name] and file the selection into it. */
internal suspend fun AppViewModel.addSelectedToNew(name: String) {
    if (name.isBlank()) return
    val made = withContext(Dispatchers.IO) { runCatching { api().createAlbum(name.trim()) } }
    made.onSuccess { album ->
        _categories.value = _categories.value.copy(items = listOf(album) + _categories.value.items)
        // Only runs after a successful create, once the new album is first in the list.
        addSelectedTo(album)
    }
    made.onFailure { _notice.value = describeCategory(it) }
}
