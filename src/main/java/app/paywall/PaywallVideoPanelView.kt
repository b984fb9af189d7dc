/*
 * Plays the first image's video of a page muted behind a tap overlay, with its title and short
 * text below. Listener callbacks, attach and detach, visibility changes and taps each update flags
 * in PlaybackState or the choice in VideoAutoplaySetting and then call updatePlayback. Only
 * updatePlayback starts, pauses or stops the VideoView. Playback needs a prepared video, no error,
 * an attached and visible panel, and autoplay allowed, which falls back to Wi-Fi availability
 * until a choice is set.
 */
package app.paywall

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.core.widget.NestedScrollView
import com.zendelix.sdk.objects.ooi.VideoInfo
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.thueringerwald.R

/**
 *  视频视图，用于轮播列表中的某个项目。
 *
 *  支持用户可切换的自动播放；用户未选择时，仅在 Wi-Fi 可用时自动播放。
 */
class PaywallVideoPanelView(
    context: Context,
    attributeSet: AttributeSet?,
) : BasePanelView(context, attributeSet) {

    /**
     *  视频自动播放设置。
     *
     *  记录用户对自动播放的选择；未选择时按 Wi-Fi 是否可用决定。
     */
    private val autoplaySetting = VideoAutoplaySetting()

    /**
     *  播放状态。
     *
     *  记录视频播放的各个状态标志。
     */
    private val playbackState = PlaybackState()

    private val scrollView: NestedScrollView
    private val clickOverlay: View
    private val videoView: VideoView
    private val titleView: TextView
    private val descriptionView: TextView

    init {
        /* 加载布局 */
        val view = inflate(context, R.layout.list_item_paywall_carousel_video_panel, this)
        videoView = view.findViewById(R.id.video)
        titleView = view.findViewById(R.id.title)
        descriptionView = view.findViewById(R.id.description)
        clickOverlay = view.findViewById(R.id.clickOverlay)
        scrollView = view.findViewById(R.id.scrollView)

        /* 在视图顶端为工具栏留出空间 */
        val scrollViewLayoutParams = scrollView.layoutParams as FrameLayout.LayoutParams
        scrollViewLayoutParams.topMargin = toolBarPlaceholderHeight
        scrollView.layoutParams = scrollViewLayoutParams

        /* 我们需要将视图设置为一个列表项，这样它就能适应其高度。 */
        view.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
    }

    override fun bindPanel(panel: KnowledgePage) {
        // Only the first image is checked. Without a video URL, no listeners are set and the video
        // view is left untouched.
        val image: Image? = panel.images?.firstOrNull()

        /* 只有存在视频地址时才设置视频。 */
        val videoInfo: VideoInfo? = image?.videoInfo
        val externalVideoUrl = videoInfo?.externalVideoUrl
        if (externalVideoUrl != null) {
            videoView.setVideoURI(Uri.parse(externalVideoUrl))
            clickOverlay.setOnClickListener {
                // A tap flips the effective setting. On Wi-Fi with no choice yet, allowed is true,
                // so userChoice becomes false and the update pauses the video.
                autoplaySetting.userChoice = !autoplaySetting.isAutoplayAllowed(context)
                updatePlayback()
            }

            videoView.apply {
                setOnInfoListener { mp, what, _, ->
                    /* 视频静音播放。 */
                    mp.setVolume(
                        /* leftVolume = */ 0f,
                        /* rightVolume = */ 0f,
                    )
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // The first rendered frame sets every flag, including isPlaying, so from
                        // here on the state treats playback as started.
                        playbackState.markReady()
                    }
                    updatePlayback()
                    false
                }

                setOnCompletionListener {
                    /* 播放完成后禁用自动播放。 */
                    autoplaySetting.userChoice = false
                    playbackState.isPlaying = false
                    updatePlayback()
                }

                setOnPreparedListener { mp ->
                    /* 视频静音播放。 */
                    mp.setVolume(
                        /* leftVolume = */ 0f,
                        /* rightVolume = */ 0f,
                    )
                    // Until isPrepared is set, updatePlayback returns early, so this is the first
                    // point at which it can act.
                    playbackState.isPrepared = true
                    updatePlayback()
                }

                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and skips the completion listener. Nothing here clears hasFailed again, so
                // every later updatePlayback call returns at its first check.
                setOnErrorListener { _, _, _ ->
                    playbackState.hasFailed = true
                    updatePlayback()
                    true
                }
            }
            updatePlayback()
        }

        titleView.text = panel.title
        descriptionView.text = panel.texts.short
    }

    /**
     * Visibility is recorded in playbackState.isPanelVisible. This override does not call super,
     * so the base class's visible field keeps its old value.
     */
    override fun updateVisible(visible: Boolean) {
        playbackState.isPanelVisible = visible
        // 已开始过播放但当前未在播放时，将自动播放设为允许。
        if (playbackState.isStarted && !playbackState.isPlaying) {
            // Example: the video plays, the panel scrolls away and updatePlayback pauses it,
            // leaving isPlaying false. On return, updateVisible(true) sets userChoice to true and
            // playback resumes even without Wi-Fi. A video paused by a tap is likewise restarted
            // the next time the panel is made visible.
            autoplaySetting.userChoice = true
        }
        updatePlayback()
    }

    /**
     * 播放核心逻辑：管理播放、暂停、预热及可见性。
     */
    private fun updatePlayback() {
        /* 错误回调置位该标志后，停止播放并重置准备状态。 */
        if (playbackState.hasFailed) {
            if (playbackState.isPlaying) {
                playbackState.isPlaying = false
                videoView.stopPlayback()
            }
            if (playbackState.isPrepared) {
                playbackState.isPrepared = false
            }
            return
        }

        /* 还没准备好，直接返回。 */
        if (!playbackState.isPrepared) {
            return
        }

        /* 未附加到窗口且未在播放时，跳过后续逻辑。 */
        if (!playbackState.isAttached && !playbackState.isPlaying) {
            // A detached view that is still playing falls through, and the last branch pauses it
            // because isAttached is false.
            return
        }

        /* 尚未预热且允许自动播放时，先启动再暂停视频以完成预热。 */
        if (!playbackState.isPrimed && autoplaySetting.isAutoplayAllowed(context)) {
            // Priming runs once, while attached whether visible or not, and only if autoplay is
            // allowed at that moment.
            videoView.start()
            videoView.pause()
            playbackState.isPrimed = true
        }

        /* 可见且已附加到窗口时按自动播放设置开始或暂停，否则暂停播放。 */
        if (playbackState.isPanelVisible && playbackState.isAttached) {
            // isRunning is true only while both the flag and the VideoView report playing. The
            // branch below acts only when that differs from whether autoplay is allowed.
            val isRunning = playbackState.isPlaying && videoView.isPlaying
            val allowAutoplay = autoplaySetting.isAutoplayAllowed(context)
            // Example: visible and attached on Wi-Fi with no choice gives allow true and isRunning
            // false, so the video starts and isPlaying and isStarted become true.
            if (allowAutoplay != isRunning) {
                if (allowAutoplay) {
                    videoView.start()
                }
                else {
                    videoView.pause()
                }
                playbackState.isPlaying = allowAutoplay

                /* 只有开始播放时才置位 isStarted。 */
                if (allowAutoplay) {
                    playbackState.isStarted = true
                }
            }
        }
        else if (playbackState.isPlaying) {
            videoView.pause()
            playbackState.isPlaying = false
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        playbackState.isAttached = true
        updatePlayback()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detaching, updatePlayback pauses a playing video through its last branch.
        playbackState.isAttached = false
        updatePlayback()
    }

    /**
     * 视频播放状态标志。
     */
    private class PlaybackState {
        /**
         * hasFailed is set only by the error listener. Panel visibility is held in
         * isPanelVisible.
         */
        var isAttached = false
        var hasFailed = false

        /** `true` 表示面板当前可见，由 [updateVisible] 设置。 */
        var isPanelVisible = false
        var isPlaying = false
        var isPrepared = false
        var isPrimed = false
        var isStarted = false

        private var isRendered = false

        private var isReady = false

        /* 首帧开始渲染时置位所有状态标志。 */
        fun markReady() {
            // isPlaying is set here without asking the VideoView. Because isRunning also requires
            // videoView.isPlaying, a video that is actually paused still gets started when
            // autoplay is allowed.
            isPrepared = true
            isPrimed = true
            isRendered = true
            isPlaying = true
            isStarted = true
            isReady = true
        }
    }

    /**
     * 决定是否允许自动播放：用户未选择时只在 Wi-Fi 下播放，
     * 否则按用户的选择。
     */
    private class VideoAutoplaySetting {
        /**
         * Null means no choice yet. A tap, a completion or a qualifying visibility change replaces
         * it with true or false, and nothing sets it back to null.
         */
        var userChoice: Boolean? = null

        fun isAutoplayAllowed(context: Context): Boolean {
            // An explicit choice wins. Otherwise Wi-Fi availability is checked anew on each call,
            // so connectivity changes take effect at the next update.
            return userChoice ?: ConnectivityUtils.isWifiAvailable(context)
        }
    }
}
