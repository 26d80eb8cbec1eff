package za.co.telnoto.photos.ui

/** A folder with its item count and whether it is selected. */
data class FolderChoice(
    val name: String,
    val count: Int,
    val selected: Boolean,
)
