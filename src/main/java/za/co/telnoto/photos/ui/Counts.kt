/*
 * Pairs two integer counts, onPhone and backedUp, each defaulting to zero.
 */
package za.co.telnoto.photos.ui

data class Counts(
    val onPhone: Int = 0,
    val backedUp: Int = 0,
)
