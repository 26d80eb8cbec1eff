/*
 * Bundles a list of Asset records with a separately supplied total count, never checked against
 * the list's size.
 */
package za.co.telnoto.photos.data

data class AssetPage(val assets: List<Asset>, val total: Int)
