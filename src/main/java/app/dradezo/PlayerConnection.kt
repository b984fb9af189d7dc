package app.dradezo

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSource
import app.utils.SingletonHolder
import com.zendelix.thueringerwald.R

/**
 * The audio guide's player: one ExoPlayer that plays the guide's playlist, in the queue's order,
 * while its media notification shows. [attach] builds both, [stop] releases them.
 */
@Suppress("DEPRECATION")
class PlayerConnection private constructor(private val context: Context) {

    var player: ExoPlayer? = null
        private set

    /** An empty playlist, which a player starts out with. */
    val mediaSource: MediaSource
        get() = ConcatenatingMediaSource()

    private var notificationManager: PlayerNotificationManager? = null
    private val dataSourceFactory = DefaultDataSource.Factory(context)

    fun attach(listener: Player.Listener, adapter: PlayerNotificationManager.MediaDescriptionAdapter) {
        val player = ExoPlayer.Builder(context).build().apply {
            addListener(listener)
            playWhenReady = true
        }
        notificationManager = PlayerNotificationManager.Builder(context, NOTIFICATION_ID, CHANNEL_ID)
            .setChannelNameResourceId(R.string.audio_guide_channel)
            .setMediaDescriptionAdapter(adapter)
            .build()
            .apply { setPlayer(player) }
        this.player = player
    }

    /** Appends the items to the playlist. */
    fun addMediaItems(mediaItems: List<MediaItem>) {
        val player = player ?: return
        player.addMediaSources(mediaItems.createMediaSources(dataSourceFactory))
        player.prepare()
    }

    /** Puts the items into the playlist at [index] and plays them now. */
    fun addMediaItems(index: Int, mediaItems: List<MediaItem>) {
        val player = player ?: return
        player.addMediaSources(index, mediaItems.createMediaSources(dataSourceFactory))
        player.seekTo(index, 0)
        player.play()
        player.prepare()
    }

    fun pause() {
        player?.pause()
    }

    fun resume() {
        player?.play()
    }

    fun stop() {
        notificationManager?.setPlayer(null)
        notificationManager = null
        player?.release()
        player = null
    }

    companion object : SingletonHolder<PlayerConnection, Context>({ PlayerConnection(it.applicationContext ?: it) }) {
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL_ID = "audio_guide"
    }
}
