/*
 * A FrameLayout that inflates a layout holding a media3 PlayerView, a buffering spinner, a
 * VideoPlayerController, a cover image and two play-button containers, and drives one ExoPlayer
 * through them. setDataSource builds or reuses the player, attaches it through setPlayer and loads
 * a cached or plain HTTP source. The inner ComponentListener then takes player events, clicks and
 * controller callbacks, updates the cover, spinner and buttons, and forwards events to the outer
 * Listener. The cover hides only once a first frame is rendered and play-when-ready is true, in
 * either order. release() detaches and frees the player, and a later setDataSource builds a new
 * one.
 */
package com.almevia.android.ads.internal.rendering.video

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.almevia.android.ads.R

class VideoPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The default onUserPlay and onUserPause route to onPlay and onPause with
     * REASON_USER_INTERACTION, so implementers see user and automatic play changes through one
     * pair of methods that differ only by reason.
     */
    interface Listener : VideoPlayerController.UserInteractionListener,
        VideoPlayerController.ProgressUpdateListener {

        override fun onUserPlay() = onPlay(REASON_USER_INTERACTION)
        override fun onUserPause() = onPause(REASON_USER_INTERACTION)

        fun onPlay(reason: String)
        fun onPause(reason: String)
        fun onIsPlayingOrBufferingChanged(isPlayingOrBuffering: Boolean)
    }

    /**
     * One instance serves as the player listener, the click listener for this view and both
     * big-play views, and the controller's progress and interaction listener.
     */
    private inner class ComponentListener : Player.Listener, OnClickListener,
        VideoPlayerController.ProgressUpdateListener,
        VideoPlayerController.UserInteractionListener {

        /**
         * Not private because setDataSource resets it when a reused player loads a new video.
         */
        var isFirstFrameRendered = false
        /**
         * Mirrors the last value from onPlayWhenReadyChanged so onRenderedFirstFrame can tell
         * whether playback was requested.
         */
        private var playWhenReady = false
        /**
         * Cached from the controller's duration updates. It stays 0 until the first update, so an
         * end reached before one reports (0, 0).
         */
        private var duration: Long = 0
        /**
         * The last reported value, so the listener is called only on a change.
         */
        private var isPlayingOrBuffering = false

        // Player.Listener

        override fun onRenderedFirstFrame() {
            isFirstFrameRendered = true
            // Example: the frame renders while paused, so the cover stays; a later play request
            // hides it in onPlayWhenReadyChanged.
            if (playWhenReady) {
                hideCoverImage()
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Both helpers read the player directly rather than the field set below, so their
            // order relative to that assignment does not matter.
            updateBuffering()
            updateIsPlayingOrBuffering()
            this.playWhenReady = playWhenReady
            if (playWhenReady) {
                if (useController) {
                    controller?.show()
                }
                hideBigPlayButton()
                if (isFirstFrameRendered) {
                    hideCoverImage()
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updateBuffering()
            updateIsPlayingOrBuffering()
            if (playbackState == Player.STATE_ENDED) {
                controller?.hide()
                showBigPlayButton()
                // Reports the cached duration as both position and buffered position, so a
                // progress bar ends full.
                listener?.onProgressUpdate(duration, duration)
            }
        }

        private fun updateIsPlayingOrBuffering() {
            val isPlayingOrBuffering = isPlayingOrBuffering()
            if (this.isPlayingOrBuffering != isPlayingOrBuffering) {
                this.isPlayingOrBuffering = isPlayingOrBuffering
                // The center button appears only when the view is clickable, playback is idle,
                // paused or ended, and no controller is used; otherwise it is kept invisible, not
                // gone, so it still takes up its layout space.
                if (isClickable && !isPlayingOrBuffering && !useController) {
                    centerPlayButton?.visibility = View.VISIBLE
                } else {
                    centerPlayButton?.visibility = View.INVISIBLE
                }
                listener?.onIsPlayingOrBufferingChanged(isPlayingOrBuffering)
            }
        }

        private fun isPlayingOrBuffering(): Boolean {
            val player = player ?: return false
            // True only in BUFFERING or READY with play requested.
            return player.playbackState != Player.STATE_ENDED
                    && player.playbackState != Player.STATE_IDLE
                    && player.playWhenReady
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // An automatic move to the next item, or a restart under REPEAT_MODE_ONE, is reported
            // as a finished item.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                listener?.onProgressUpdate(duration, duration)
            }
        }

        // View.OnClickListener

        override fun onClick(v: View?) {
            if (v === bigPlayButton || v === bigPlayButtonContainer) {
                val player = player ?: return
                // IDLE needs prepare() before playing, ENDED restarts the current item at its
                // default position, and BUFFERING or READY only needs play().
                when (player.playbackState) {
                    Player.STATE_IDLE -> player.prepare()
                    Player.STATE_ENDED -> player.seekTo(
                        player.currentMediaItemIndex, C.TIME_UNSET
                    )

                    Player.STATE_BUFFERING, Player.STATE_READY -> {}
                }
                player.play()
                if (useController) {
                    controller?.show()
                }
                hideBigPlayButton()
                // With the default Listener methods this becomes onPlay(REASON_USER_INTERACTION).
                listener?.onUserPlay()
            } else if (v === this@VideoPlayerView) {
                val player = player ?: return
                val currentPlayWhenReady = player.playWhenReady
                if (currentPlayWhenReady) {
                    player.playWhenReady = false
                    this.onUserPause()
                } else {
                    player.playWhenReady = true
                    this.onUserPlay()
                }
            }
        }

        // VideoPlayerController.UserInteractionListener

        override fun onUserPlay() {
            listener?.onUserPlay()
        }

        override fun onUserPause() {
            listener?.onUserPause()
        }

        override fun onUserMute() {
            // Only the audio-focus flag changes; the player volume is left as it is.
            player?.setAudioAttributes(AudioAttributes.DEFAULT, false)
            listener?.onUserMute()
        }

        override fun onUserUnmute() {
            player?.setAudioAttributes(AudioAttributes.DEFAULT, true)
            listener?.onUserUnmute()
        }

        // VideoPlayerController.ProgressUpdateListener

        override fun onDurationUpdate(duration: Long) {
            // Kept for the end-of-playback progress reports.
            this.duration = duration
            listener?.onDurationUpdate(duration)
        }

        override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
            listener?.onProgressUpdate(position, bufferedPosition)
        }
    }

    /**
     * Declared before init, so it already exists when init registers it. Properties declared after
     * init, such as useController, player and listener, get their initial values only after init
     * has run.
     */
    private val componentListener = ComponentListener()
    private val playerView: PlayerView?
    private val bufferingView: View?
    private val controller: VideoPlayerController?
    private val coverImageView: ImageView?
    private val centerPlayButtonContainer: View?
    private val centerPlayButton: View?
    private val bigPlayButtonContainer: View?
    private val bigPlayButton: View?

    init {
        // Passing this as the root attaches the inflated children to this view.
        LayoutInflater.from(context).inflate(
            R.layout._nova_native_media_video_player_view, this
        )
        playerView = findViewById(R.id.player_view)
        bufferingView = findViewById(R.id.buffering)
        // Kept hidden until updateBuffering sees a buffering player that wants to play.
        bufferingView?.visibility = View.GONE
        controller = findViewById(R.id.player_controller)
        controller?.setProgressUpdateListener(componentListener)
        controller?.setUserInteractionListener(componentListener)
        controller?.hide()
        centerPlayButtonContainer = findViewById(R.id.player_center_play_button_container)
        // Shown only by hideBigPlayButton, once playback has been requested.
        centerPlayButtonContainer?.visibility = View.GONE
        centerPlayButton = findViewById(R.id.player_center_play_button)
        coverImageView = findViewById(R.id.player_cover_image)
        bigPlayButtonContainer = findViewById(R.id.player_big_play_button_container)
        bigPlayButtonContainer?.setOnClickListener(componentListener)
        bigPlayButton = findViewById(R.id.player_big_play_button)
        bigPlayButton?.setOnClickListener(componentListener)
        // Framework code makes the view clickable when a click listener is set, which runs the
        // setClickable override below.
        setOnClickListener(componentListener)
    }

    /**
     * Either the button or its container takes big-play clicks, never both. When this view is not
     * clickable, the container still starts playback and the button mirrors its pressed state.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        bigPlayButton?.isClickable = clickable
        bigPlayButton?.isDuplicateParentStateEnabled = !clickable
        bigPlayButtonContainer?.isClickable = !clickable
    }

    private var useController = true
    private var player: ExoPlayer? = null
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Turning the controller on does not show it; it appears on the next play request.
     */
    fun setUseController(useController: Boolean) {
        this.useController = useController
        if (!useController) {
            controller?.hide()
        }
    }

    /**
     * Defaults give a muted, paused, non-looping video that shows the big play button; a
     * non-negative position, such as one from a saved PlayerState, seeks instead.
     */
    @OptIn(UnstableApi::class)
    fun setDataSource(
        videoUrl: String,
        coverUrl: String? = null,
        position: Long = -1L,
        volume: Float = 0f,
        autoplay: Boolean = false,
        looping: Boolean = false,
    ) {
        // An existing player is reused: stopping it and clearing its items first means the new
        // source replaces the old one instead of being queued after it, and pausing it keeps the
        // old video's play state from starting the new one. A player is built only on the first
        // call or after release().
        val player = player?.apply {
            stop()
            pause()
            clearMediaItems()
        } ?: createPlayer()
        setPlayer(player)
        // A reused player's earlier frame says nothing of the new video, which may hide the cover
        // only once its own first frame is drawn.
        componentListener.isFirstFrameRendered = false
        setCoverImageUri(coverUrl)
        if (coverUrl != null) {
            showCoverImage()
        } else {
            hideCoverImage()
        }
        // The player handles audio focus only when there is audible volume, so a muted video does
        // not take focus.
        player.setAudioAttributes(AudioAttributes.DEFAULT, volume > 0f)
        player.setMediaSource(createMediaSource(videoUrl))
        player.volume = volume
        player.repeatMode = if (looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.prepare()
        if (position >= 0) {
            player.seekTo(position)
        } else {
            controller?.hide()
            showBigPlayButton()
        }
        if (autoplay) {
            player.play()
        }
    }

    /**
     * Applies only when position is non-negative. A negative volume keeps the current one, and
     * playWhenReady defaults to false, so update(5000, -1f, true) seeks to 5 s, keeps the volume
     * and plays, while update(5000) pauses.
     */
    fun update(position: Long = -1, volume: Float = 0f, playWhenReady: Boolean = false) {
        if (position >= 0) {
            player?.seekTo(position)
            if (volume >= 0f) {
                player?.volume = volume
            }
            player?.playWhenReady = playWhenReady
        }
    }

    /**
     * The reason is passed through unchanged, for example REASON_VISIBILITY_CHANGED from a
     * visibility check.
     */
    fun resume(reason: String) {
        player?.play()
        listener?.onPlay(reason)
    }

    /**
     * Reports the play request, which can stay true while buffering or after the end.
     */
    val isPlaying: Boolean
        get() {
            return player?.playWhenReady ?: false
        }

    fun pause(reason: String) {
        player?.pause()
        listener?.onPause(reason)
    }

    fun release() {
        val player = player
        // Detaching first removes the listener and clears the view and controller before the
        // player is freed.
        setPlayer(null)
        player?.release()
    }

    val playerState: PlayerState?
        get() {
            // Null while the cover is shown, since no frame has been displayed and the position
            // says little. Otherwise it holds position, volume and play request for a later
            // setDataSource or update.
            if (coverImageView?.visibility == VISIBLE) {
                return null
            }
            return player?.run {
                PlayerState(currentPosition, volume, playWhenReady)
            }
        }

    private fun setPlayer(player: ExoPlayer?) {
        // Skipping the same player avoids adding the listener twice.
        if (this.player == player) {
            return
        }
        this.player?.removeListener(componentListener)
        this.player = player
        playerView?.player = player
        controller?.setPlayer(player)
        updateBuffering()
        this.player?.addListener(componentListener)
    }

    private fun createPlayer(): ExoPlayer {
        return ExoPlayer.Builder(context).build()
    }

    @OptIn(UnstableApi::class)
    private fun createMediaSource(uri: String): MediaSource {
        // Without a cache the source streams over plain HTTP and nothing is stored.
        val simpleCache = NovaVideoCacheManager.getSimpleCache(context)
        val dataSourceFactory = simpleCache?.let {
            CacheDataSource.Factory()
                .setCache(it)
                .setCacheWriteDataSinkFactory(CacheDataSink.Factory().setCache(it))
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        } ?: DefaultHttpDataSource.Factory()
        return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    private fun updateBuffering() {
        bufferingView ?: return
        val player = player
        // Buffering while paused shows no spinner.
        val showBufferingSpinner = player != null
                && player.playbackState == Player.STATE_BUFFERING
                && player.playWhenReady
        bufferingView.visibility = if (showBufferingSpinner) View.VISIBLE else View.GONE
    }

    private fun showBigPlayButton() {
        // The big play container and the center container are shown alternately, never both.
        bigPlayButtonContainer?.visibility = View.VISIBLE
        centerPlayButtonContainer?.visibility = View.GONE
    }

    private fun hideBigPlayButton() {
        bigPlayButtonContainer?.visibility = View.GONE
        centerPlayButtonContainer?.visibility = View.VISIBLE
    }

    private fun setCoverImageUri(uri: String?) {
        coverImageView ?: return
        // Glide.with rejects a destroyed Activity, so the cover load is skipped then.
        if (isValidContextForGlide(context)) {
            Glide.with(context).load(uri).into(coverImageView)
        }
    }

    private fun showCoverImage() {
        coverImageView?.visibility = View.VISIBLE
    }

    private fun hideCoverImage() {
        coverImageView?.visibility = View.GONE
    }

    private fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        // Contexts that are not an Activity always pass.
        if (context is Activity && (context.isDestroyed || context.isFinishing)) {
            return false
        }
        return true
    }

    companion object {
        /**
         * These reason strings reach Listener.onPlay and onPause.
         */
        const val REASON_USER_INTERACTION = "manual"
        const val REASON_VISIBILITY_CHANGED = "auto"
    }
}
