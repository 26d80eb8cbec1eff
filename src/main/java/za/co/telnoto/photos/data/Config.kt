package za.co.telnoto.photos.data

/** Everything worth remembering once set — the pair (server + app token + library) and the auto-backup settings. */
data class Config(
    val baseUrl: String = "",
    val token: String = "",
    val personName: String = "",
    val libraryUid: Int = 0,
    val libraryName: String = "",
    val autoBackup: Boolean = false,
    val wifiOnly: Boolean = true,
    val whileChargingOnly: Boolean = false,
    val lastRunAt: Long = 0L,
    val lastRunSummary: String = "",
    /** Bucket paths of the chosen folders. */
    val folders: Set<String> = emptySet(),
    /** Sort order, "newest" by default. */
    val sort: String = "newest",
    val lastAlbumUid: Long = 0L,
) {
    /**
     * Pairing needs all three, so a default Config with blank strings and libraryUid 0 is never
     * paired.
     */
    val paired: Boolean get() = baseUrl.isNotBlank() && token.isNotBlank() && libraryUid > 0
}
