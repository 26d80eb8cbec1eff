/*
 * Lists libraries through a new Api built from the config; a failure returns an empty list, the
 * same as having none.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.Config
import za.co.telnoto.photos.data.Library

internal suspend fun loadCollectionsFound(config: Config): List<Library> =
    runCatching { Api(config.baseUrl, config.token).libraries() }.getOrElse { emptyList() }
