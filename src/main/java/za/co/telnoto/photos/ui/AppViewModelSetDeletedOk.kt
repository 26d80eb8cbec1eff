/*
 * Deletes or restores a server asset using the saved URL and token, and returns false if the call
 * throws.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Api

suspend fun AppViewModel.setDeletedOk(uid: Long, deleted: Boolean): Boolean {
    val cfg = config.value
    return runCatching {
        val api = Api(cfg.baseUrl, cfg.token)
        if (deleted) {
            api.deleteAsset(uid)
        } else {
            api.restoreAsset(uid)
        }
        true
    }.getOrDefault(false)
}
