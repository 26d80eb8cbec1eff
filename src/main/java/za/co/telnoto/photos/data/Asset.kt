package za.co.telnoto.photos.data

data class Asset(
    val uid: Long,
    val mediaType: String,      // "video" for videos
    val mimeType: String,
    val width: Int,
    val height: Int,
    val durationMs: Int,
    val fileName: String,
    val relPath: String,
    val caption: String?,
    val effectiveDate: String?,
    val capturedOn: String?,
    val isFavourite: Boolean,
    val origin: String,
    val sourceKind: String,
    val sourceDetail: String,
    val deviceName: String?,
    val cameraMake: String,
    val cameraModel: String,
    val gpsLat: Double?,
    val gpsLon: Double?,
    val byteSize: Long,
    val thumbS: String,         // small thumbnail
    val thumbM: String,         // medium thumbnail
    val src: String,
    // Web-friendly transcode played in place of `src` when present. Empty by default.
    val webSrc: String = ""
) {
    /**
     * The match is exact and case-sensitive, so any other mediaType, including "Video", counts as
     * not a video.
     */
    val isVideo: Boolean get() = mediaType == "video"
    /** What the viewer plays: the web-friendly transcode when present, else `src`. */
    val playSrc: String get() = if (webSrc.isBlank()) src else webSrc

    /** Aspect ratio (falls back to 3:2). */
    val ratio: Float get() = if (width > 0 && height > 0) width / height.toFloat() else 1.5f

    /** Human camera summary, e.g. "Canon EOS R5". Null when unknown. */
    val camera: String?
        get() = listOf(cameraMake, cameraModel)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { null }

    /**
     * Both coordinates are needed; a lone latitude or longitude gives null. Values round to four
     * decimals, e.g. -33.92487, 18.42406 becomes "-33.9249, 18.4241".
     */
    val place: String? get() =
        if (gpsLat != null && gpsLon != null) "%.4f, %.4f".format(gpsLat, gpsLon) else null
}
