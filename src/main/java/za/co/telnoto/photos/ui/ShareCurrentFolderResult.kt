package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.Config

/**
 * Shares the folder of [state] with the trimmed [email] and returns
 * the server's answer, or the failure.
 */
suspend fun shareCurrentFolderResult(
    config: Config,
    state: GalleryState,
    email: String,
    canAnnotate: Boolean,
): Result<String> = runCatching {
    // A new Api is built from the config on every call; errors from building it or calling it
    // become a failure result.
    Api(config.baseUrl, config.token).shareFolder(
        state.libraryUid,
        state.path,
        email.trim(),
        canAnnotate,
    )
}
