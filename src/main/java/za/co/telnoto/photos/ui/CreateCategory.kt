/*
 * Creates an album from the trimmed name on the IO dispatcher and, on success, puts it first in
 * the category list; on failure, describeCategory sets the notice.
 */
package za.co.telnoto.photos.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Create a category and show it straight away. */
internal suspend fun AppViewModel.createCategory(name: String) {
    // Blank names return before any server call.
    if (name.isBlank()) return
    val made = withContext(Dispatchers.IO) { runCatching { api().createAlbum(name.trim()) } }
    made.onSuccess { album ->
        _categories.value = _categories.value.copy(items = listOf(album) + _categories.value.items)
    }
    made.onFailure { _notice.value = describeCategory(it) }
}
