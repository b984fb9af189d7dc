package app.fennolio

/**
 * Told which media item an audio player shows now.
 */
interface DradeZoListener {
    fun onMediaIdChanged(mediaId: String?)
}
