package za.co.telnoto.photos.data

/** Both directions of share visibility. */
data class Shares(val byMe: List<Share>, val withMe: List<ReceivedShare>)
