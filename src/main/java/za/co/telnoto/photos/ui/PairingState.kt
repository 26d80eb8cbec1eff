/*
 * Immutable pairing state: a working flag, an optional error, and pending libraries, token, name
 * and URL.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Library

data class PairingState(
    val working: Boolean = false,
    val error: String? = null,
    val pendingLibraries: List<Library> = emptyList(),
    val pendingToken: String? = null,
    val pendingName: String = "",
    val pendingUrl: String = "",
)
