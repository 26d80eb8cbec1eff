/*
 * Fetches shares through a new Api built from the config's URL and token; a failure gives null.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.Config
import za.co.telnoto.photos.data.Shares

internal suspend fun loadSharesFound(config: Config): Shares? =
    runCatching { Api(config.baseUrl, config.token).shares() }.getOrNull()
