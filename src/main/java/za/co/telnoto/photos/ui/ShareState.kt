/*
 * Immutable sharing state: open and loading flags, an optional error, and lists of shares by me
 * and with me.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.ReceivedShare
import za.co.telnoto.photos.data.Share

data class ShareState(
    val open: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val byMe: List<Share> = emptyList(),
    val withMe: List<ReceivedShare> = emptyList(),
)
