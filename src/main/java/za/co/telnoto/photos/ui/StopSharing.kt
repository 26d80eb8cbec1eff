package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.Config

/**
 * Stops sharing [shUid] with the person [personUid].
 */
suspend fun stopSharingResult(
    config: Config,
    shUid: Long,
    personUid: Int,
): Result<Unit> = runCatching {
    // Any exception from the API call is returned as a failure, not thrown.
    Api(config.baseUrl, config.token).stopSharing(shUid, personUid)
}
