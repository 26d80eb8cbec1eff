/*
 * Creates an album from the trimmed name on the IO dispatcher, puts it first in the category list
 * and passes it with the asset to toggleAssetAlbum; on failure, describeCategory sets the notice.
 */
package za.co.telnoto.photos.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Create an album and file [assetUid] straight into it. */
internal suspend fun AppViewModel.addAssetToNew(name: String, assetUid: Long) {
    // Blank names return before any server call.
    if (name.isBlank()) return
    val made = withContext(Dispatchers.IO) { runCatching { api().createAlbum(name.trim()) } }
    made.onSuccess { album ->
        _categories.value = _categories.value.copy(items = listOf(album) + _categories.value.items)
        toggleAssetAlbum(assetUid, album)
    }
    made.onFailure { _notice.value = describeCategory(it) }
}
