/*
 * Claims a pairing from the server at url; any error comes back as a failed Result instead of
 * being thrown.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.Pairing

internal suspend fun AppViewModel.pairResult(
    url: String,
    username: String,
    password: String,
    deviceName: String,
): Result<Pairing> =
    runCatching { Api(url).claim(username.trim(), password, deviceName.ifBlank { "Phone" }) }
