/*
 * Connects one audio control panel to playback. It either follows the shared DradeZoManager player
 * or builds its own ExoPlayer over a list of media items that are fetched asynchronously. The
 * items are appended to mediaItems, and that list's order sets the player's indices, the pager's
 * pages and the tab dots. Attach, detach, manager callbacks and each loaded batch all lead back to
 * playMedia, which picks the player to use. showMediaInfo then updates the labels and moves the
 * pager to match the item that is playing.
 */
package app.fennolio

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication
import com.zendelix.thueringerwald.R
import app.dradezo.DradeZoManager
import app.dradezo.PlayerConnection
import app.dradezo.fetchMediaItems
import app.dradezo.dradeZoImages
import app.support.Logger
import app.text.DescriptionFormatter

/**
 * Shows audio controls in contentView, driven either by the shared DradeZoManager player or by
 * a private ExoPlayer. Attaching contentView to a window starts or binds playback, and detaching
 * releases the private player.
 */
class DradeZoController @JvmOverloads constructor(val context: Context, private val contentView: ConstraintLayout, private val playerType: PlayerType = PlayerType.REMOTE_AND_LOCAL, darkMode: Boolean = false, private val showFullDescription: Boolean = false) : DradeZoManager.DradeZoListener, View.OnAttachStateChangeListener {
    /**
     * Chooses the playback mode. REMOTE_ONLY only mirrors the shared manager, LOCAL_ONLY only uses
     * the private player, and REMOTE_AND_LOCAL takes over the shared player when it plays one of
     * this controller's items and otherwise plays locally.
     */
    enum class PlayerType(private val rawValue: Int) {
        REMOTE_ONLY(1),
        REMOTE_AND_LOCAL(2),
        LOCAL_ONLY(3);
    }

    /**
     * Pages are empty layouts. They exist only so the tab dots show one dot per media item and so
     * swiping can pick an item by position.
     */
    inner class MediaPagerAdapter : PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = ConstraintLayout(context)
            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            // The page count follows mediaItems, so notifyDataSetChanged must run after the list
            // grows.
            return mediaItems.size
        }

        override fun isViewFromObject(view: View, someObject: Any): Boolean {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == someObject
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }
    }

    private var detailed: OoiDetailed? = null
    private var player: ExoPlayer? = null
    /**
     * Receives media id changes from both the private player and the shared manager.
     */
    private var listener: app.fennolio.DradeZoListener? = null
    /**
     * Filled only by fetch callbacks in loadMediaItems, which append and never clear. The position
     * of an item in this list is its player index and its pager page.
     */
    private val mediaItems: MutableList<MediaItem> = mutableListOf()
    private val playbackManager: DradeZoManager = DradeZoManager.getInstance(context)
    private var title: TextView? = null
    private var mediaName: TextView? = null
    private var mediaDescription: TextView? = null
    private var mediaIcon: ImageView? = null
    private var adapter: MediaPagerAdapter? = null
    private var pager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var playerControlView: PlayerControlView? = null

    /**
     * Attached only to the private player built in startPlayback, never to the manager's player.
     */
    private val playerListener: Player.Listener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    when {
                        playWhenReady -> {
                            // Once the private player is ready to play, the shared manager is
                            // paused before local play starts. When the private player ends, the
                            // manager is resumed.
                            setPaused(true)
                            player?.prepare()
                            player?.play()
                        }
                        else -> {
                            player?.pause()
                        }
                    }
                }
                Player.STATE_ENDED -> {
                    setPaused(false)
                }
                else -> {

                }
            }
        }

        // Also keeps the pager in step through showMediaInfo when the private player moves to
        // another item.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            listener?.onMediaIdChanged(mediaItem?.mediaId)
            showMediaInfo(mediaItem)
        }
    }

    init {
        // Inflates the layout into contentView, so every findViewById below searches that inflated
        // tree.
        View.inflate(context, R.layout.audio_controller_view, contentView)
        title = contentView.findViewById(R.id.title)
        mediaName = contentView.findViewById(R.id.media_name)
        mediaDescription = contentView.findViewById(R.id.media_description)
        mediaIcon = contentView.findViewById(R.id.media_icon)
        adapter = MediaPagerAdapter()
        pager = contentView.findViewById(R.id.audio_slider_view_pager)
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Swiping to page N seeks the private player to item N at its default position. This
            // relies on pages and mediaItems sharing the same order.
            override fun onPageSelected(position: Int) {
                if (playerType == PlayerType.REMOTE_AND_LOCAL && player != null) {
                    player?.seekTo(position, C.TIME_UNSET)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        tabLayout = contentView.findViewById(R.id.tab_dots_layout)
        // The second argument lets the dots refresh on their own when the adapter changes.
        tabLayout?.setupWithViewPager(pager, true)
        playerControlView = contentView.findViewById(R.id.audio_player_control_view)
        // A non-positive timeout keeps the controls from hiding themselves.
        playerControlView?.showTimeoutMs = -1

        // Dark mode turns the play and pause buttons into black icons on white circles and tints
        // the other controls and texts white.
        if (darkMode) {
            val color = ColorStateList.valueOf(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
            playerControlView?.findViewById<ImageButton>(R.id.exo_play)?.setBackgroundResource(R.drawable.ic_circle_white)
            playerControlView?.findViewById<ImageButton>(R.id.exo_play)?.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_black)))
            playerControlView?.findViewById<ImageButton>(R.id.exo_pause)?.setBackgroundResource(R.drawable.ic_circle_white)
            playerControlView?.findViewById<ImageButton>(R.id.exo_pause)?.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_black)))
            playerControlView?.findViewById<ImageButton>(R.id.exo_next)?.imageTintList = color
            playerControlView?.findViewById<ImageButton>(R.id.exo_prev)?.imageTintList = color
            playerControlView?.findViewById<TextView>(R.id.exo_duration)?.setTextColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
            playerControlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.setPlayedColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
            playerControlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.setScrubberColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
            mediaName?.setTextColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
            mediaIcon?.imageTintList = color
        }
        // The panel stays hidden until items load in updateContentViews or bindCurrentMedia finds
        // a running remote item.
        contentView.visibility = View.GONE
        // From here on, attaching to a window starts playback and detaching releases the player.
        contentView.addOnAttachStateChangeListener(this)
        title?.visibility = if (playerType == PlayerType.REMOTE_ONLY) View.VISIBLE else View.GONE
        mediaName?.visibility = View.VISIBLE
        mediaDescription?.visibility = View.VISIBLE
        mediaIcon?.visibility = View.VISIBLE
        // The pager and dots are shown here but are hidden again in updateContentViews when there
        // is at most one item.
        if (playerType == PlayerType.REMOTE_AND_LOCAL) {
            tabLayout?.visibility = View.VISIBLE
            pager?.visibility = View.VISIBLE
        }
    }

    /**
     * The new value is ignored. Every change just re-runs the whole choice in playMedia.
     */
    override fun onActiveChanged(active: Boolean) {
        playMedia()
    }

    /*
        Update UI elements depending on what started so far.
     */
    private fun bindCurrentMedia(currentPlayingMediaId: String?) {
        // Without a manager player there is nothing to bind, and the panel keeps its current
        // state.
        val currentPlayer = playbackManager.exoPlayer ?: return
        // Clearing first detaches the control view from whatever player it had before it is given
        // the manager's player.
        playerControlView?.player = null
        playerControlView?.player = currentPlayer
        when (playerType) {
            PlayerType.REMOTE_ONLY -> {
                when {
                    // REMOTE_ONLY hides the panel while the manager has no current index or has
                    // not started.
                    currentPlayer.currentMediaItemIndex == C.INDEX_UNSET || !playbackManager.isStarted -> {
                        getContentView().visibility = View.GONE
                    }
                    else -> {
                        // The pair's first value is the item and its second value is a title,
                        // which becomes the prefix of the shown name.
                        playbackManager.getItemWithTitle(currentPlayer.currentMediaItemIndex)?.let {
                            getContentView().visibility = View.VISIBLE
                            showMediaInfo(it.first, it.second)
                        }
                    }
                }
            }
            PlayerType.REMOTE_AND_LOCAL -> {
                // If the id is not among this controller's items, find returns null and
                // showMediaInfo does nothing.
                showMediaInfo(mediaItems.find { it.mediaId == currentPlayingMediaId })
            }
            PlayerType.LOCAL_ONLY -> {
                // never happens, local only playback doesn't bind the remote player
            }
        }
    }

    fun setOoiDetailed(ooiDetailed: OoiDetailed) {
        // A wrong mode is only logged, and the items are loaded anyway.
        if (playerType != PlayerType.REMOTE_AND_LOCAL) {
            Logger.warn("DradeZoContent", "Must not be called for playerType != REMOTE_AND_LOCAL")
        }
        detailed = ooiDetailed
        loadMediaItems(ooiDetailed.dradeZoImages)
    }

    fun setMediaItems(audios: List<Image>?) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            Logger.warn("DradeZoContent", "Must not be called for playerType != LOCAL_ONLY")
        }
        loadMediaItems(audios)
    }

    fun loadMediaItems(audios: List<Image>?) {
        // A null or empty list adds nothing and leaves the panel hidden.
        if (audios.isNullOrEmpty()) {
            return
        }
        // Each callback appends its batch rather than replacing the list, so calling this again
        // adds more items.
        audios.fetchMediaItems(context) {
            mediaItems.addAll(it)
            updateContentViews()
        }
    }

    fun playMedia(mediaId: String? = null) {
        val dradeZoManager = DradeZoManager.getInstance(context)
        // LOCAL_ONLY never enters this branch, so it never registers with the manager or binds its
        // player.
        if (dradeZoManager.isStarted && playerType != PlayerType.LOCAL_ONLY) {
            //
            // the audio guide manager already plays media, we take over its player if it plays one of our media items
            dradeZoManager.addListener(this)
            // Takes over only when the manager's current id is non-empty and appears in
            // mediaItems. For example, if the manager plays "b" and the items are a, b, c, the
            // private player is released and the panel binds to the manager's player.
            if (dradeZoManager.getCurrentMediaItem()?.mediaId.orEmpty().isNotEmpty() && mediaItems.any { it.mediaId == dradeZoManager.getCurrentMediaItem()?.mediaId }) {
                releasePlayer()
                bindCurrentMedia(dradeZoManager.getCurrentMediaItem()?.mediaId)
            } else if (playerType == PlayerType.REMOTE_ONLY) {
                //
                // if we want only to use the remote player but detect that the mediaId's are not the same, we stop the local playback and bind the remote playback again
                releasePlayer()
                // The id may not be one of ours here, so bindCurrentMedia decides on its own
                // whether the panel is shown.
                bindCurrentMedia(dradeZoManager.getCurrentMediaItem()?.mediaId)
            } else {
                //
                // the remote player plays other media items, so we start the local playback
                startPlayback(mediaId)
            }
        } else {
            // The manager is not started, or the mode is LOCAL_ONLY.
            when (playerType) {
                PlayerType.REMOTE_ONLY -> {
                    //
                    // no remote playback started, hide the controller and wait for changes of the remote player
                    contentView.visibility = View.GONE
                    // Registering here means a later onActiveChanged or onMediaItemChanged brings
                    // the panel back through playMedia.
                    dradeZoManager.addListener(this)
                }
                PlayerType.REMOTE_AND_LOCAL -> {
                    startPlayback(mediaId)
                }
                PlayerType.LOCAL_ONLY -> {
                    startPlayback()
                }
            }
        }
    }

    fun getContentView(): ConstraintLayout {
        return contentView
    }

    override fun onViewAttachedToWindow(v: View) {
        playMedia()
    }

    override fun onViewDetachedFromWindow(v: View) {
        // The private player is freed and manager callbacks stop. A later attach rebuilds
        // everything through playMedia.
        releasePlayer()
        playbackManager.removeListener(this)
    }

    override fun onMediaItemChanged(mediaItem: MediaItem?, ooiDetailed: OoiDetailed?) {
        // The id is forwarded before playMedia reconsiders whether to take over the shared player.
        listener?.onMediaIdChanged(mediaItem?.mediaId)
        playMedia()
    }

    override fun onPausedChanged(paused: Boolean) {
    }

    private fun setPaused(pause: Boolean) {
        // True pauses the shared manager and false resumes it. Neither call touches the private
        // player.
        if (pause)
            playbackManager.pause()
        else
            playbackManager.resume()
    }

    private fun releasePlayer() {
        // Does nothing if there is no private player. Otherwise it stops and releases the player
        // and detaches it from the control view.
        player ?: return
        player.also {
            it?.stop()
            it?.release()
        }
        player = null
        playerControlView?.player = null
    }

    /**
     * Works only in LOCAL_ONLY mode and only after startPlayback has built a player. In any other
     * case the call is dropped silently.
     */
    fun playLocalMedia(mediaId: String, playWhenReady: Boolean) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            return
        }
        player?.also { player ->
            if (mediaItems.isEmpty()) {
                return
            }
            if (mediaItems.any { it.mediaId == mediaId }) {
                // For ids x, y, z and a mediaId of y, the index is 1, so the player seeks to the
                // start of the second item.
                val index = mediaItems.indexOfFirst { it.mediaId == mediaId }
                player.seekTo(index, C.TIME_UNSET)
                // A new player is still idle and plays only once prepared.
                if (playWhenReady) player.prepare()
                player.playWhenReady = playWhenReady
                showMediaInfo(mediaItems.find { it.mediaId == mediaId })
            }
        }
    }

    fun setListener(listener: app.fennolio.DradeZoListener) {
        this.listener = listener
    }

    /**
     * Does nothing until items exist. Otherwise it replaces any existing private player with a new
     * one.
     */
    fun startPlayback(mediaId: String? = null) {
        if (mediaItems.isEmpty()) {
            return
        }
        releasePlayer()
        // releasePlayer has just set the field to null, so a new player is built on every call
        // that gets past the empty check.
        if (player == null) {
            player = ExoPlayer.Builder(context).build().apply {
                setMediaSource(PlayerConnection.getInstance(context).mediaSource, true)
                setForegroundMode(true)
            }
            playerControlView?.player = player
            player?.also { player ->
                player.setMediaItems(mediaItems)
                player.addListener(playerListener)
                // An event logger is attached only when the developer settings exist and have
                // audio enabled.
                OAApplication.developerSettings(context)?.also {
                    if (it.isAudioEnabled) {
                        player.addAnalyticsListener(EventLogger(null))
                    }
                }
                if (mediaId != null && mediaItems.any { it.mediaId == mediaId }) {
                    // The pager may already show the item's page, so no page change seeks to it.
                    player.seekTo(mediaItems.indexOfFirst { it.mediaId == mediaId }, C.TIME_UNSET)
                    showMediaInfo(mediaItems.find { it.mediaId == mediaId })
                } else {
                    // With no usable mediaId, the first item is shown, which is where a new player
                    // starts.
                    showMediaInfo(mediaItems[0])
                }
            }
        }
    }

    private fun updateContentViews() {
        // Becomes visible as soon as any batch arrives, in every mode.
        contentView.visibility = View.VISIBLE

        // The pager and dots are used only for REMOTE_AND_LOCAL with two or more items. A single
        // item has nothing to swipe to.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && mediaItems.size > 1) {
            pager?.adapter = adapter
            adapter?.notifyDataSetChanged()
        } else {
            pager?.visibility = View.GONE
            tabLayout?.visibility = View.GONE
        }
        // Runs after every fetched batch while the view is attached, so playback is re-evaluated
        // once items exist; a later attach plays them.
        if (contentView.isAttachedToWindow) playMedia()
    }

    fun showMediaInfo(mediaItem: MediaItem?, ooiTitle: String? = null) {
        if (mediaItem == null) {
            return
        }
        mediaName?.apply {
            // With a title of "Castle" and an item title of "Gate", the text is "Castle - Gate".
            // With a null title it is just "Gate".
            text = ooiTitle?.let { "$ooiTitle - " }?.plus(mediaItem.mediaMetadata.title)
                ?: mediaItem.mediaMetadata.title
        }
        mediaDescription?.apply {
            // The item tag holds the description. A tag that is not a String reaches the formatter
            // as null, and a null tag hides the description view.
            mediaItem.localConfiguration?.tag?.let {
                val formattedText = DescriptionFormatter.format(it as? String).toString()
                // Line and ellipsis limits are only lifted here, and nothing in this class
                // restores them.
                if (showFullDescription) {
                    maxLines = Integer.MAX_VALUE
                    ellipsize = null
                }
                text = formattedText
                visibility = View.VISIBLE
            } ?: run {
                visibility = View.GONE
            }
        }
        // Moves the pager to the item's position. A page change made this way can fire
        // onPageSelected, which seeks the private player to that same index.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && player != null) {
            val adapterIndex = mediaItems.indexOf(mediaItem)
            pager?.currentItem = adapterIndex
        }
    }
}
