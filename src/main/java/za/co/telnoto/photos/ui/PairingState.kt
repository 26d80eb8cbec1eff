package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Library

/**
 * Defaults give an idle screen: not busy, no error, no libraries and no pending token.
 */
data class PairingState(
    val busy: Boolean = false,
    val error: String? = null,
    val libraries: List<Library> = emptyList(),
    val pendingToken: String? = null,
    val pendingName: String = "",
    val pendingUrl: String = "",
)
