/*
 * Wraps an ExoPlayer in a frame layout that inflates a player view with play, pause and two volume
 * buttons, and reports playback to one Listener. setDataSource builds or reuses the player,
 * attaches it through setPlayer, and loads a URL through either a cache-backed or a plain HTTP
 * data source. release detaches the player and frees it. The inner ComponentListener is both the
 * player listener and the buttons' click handler, and it turns player events into button
 * visibility, duration and progress callbacks. While the player is playing or buffering, progress
 * is polled by a Runnable that reposts itself on this view.
 */
package com.almevia.android.ads.internal.rendering.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.core.view.isVisible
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
import com.almevia.android.ads.R

/**
 * The JvmOverloads constructor gives the standard view constructors, so the view can be created
 * from code or inflated from XML.
 */
class VideoPlayerView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * User play and pause from the base interface are routed by default into onPlay and onPause
     * with REASON_USER_INTERACTION. One implementation of those two methods therefore sees both
     * user and programmatic changes, told apart by the reason string.
     */
    interface Listener : VideoPlayerController.UserInteractionListener, VideoPlayerController.ProgressUpdateListener {

        /**
         * Fired only when the value changes: true while playWhenReady is set and the state is
         * neither ENDED nor IDLE.
         */
        fun onIsPlayingOrBufferingChanged(isPlayingOrBuffering: Boolean)

        fun onPlay(reason: String)

        fun onPause(reason: String)

        override fun onUserPlay() {
            onPlay(REASON_USER_INTERACTION)
        }

        override fun onUserPause() {
            onPause(REASON_USER_INTERACTION)
        }

    }

    companion object {

        /**
         * Reason strings passed to onPlay and onPause; inside this class only the user one is
         * used, by the Listener defaults.
         */
        const val REASON_USER_INTERACTION = "manual"
        const val REASON_VISIBILITY_CHANGED = "auto"

    }

    /**
     * One object handles both player events and clicks on all four buttons; onClick tells the
     * buttons apart by identity.
     */
    private val componentListener = ComponentListener()

    private val playerView: PlayerView?
    private val playButton: View?
    private val pauseButton: View?
    private val volumeOnButton: View?
    private val volumeOffButton: View?

    private var player: ExoPlayer? = null
    private var listener: Listener? = null

    /**
     * These hold the last reported values, so onProgressUpdate and onDurationUpdate fire only on a
     * change; TIME_UNSET makes the first real value count as a change.
     */
    private var currentPosition: Long = C.TIME_UNSET
    private var currentBufferedPosition: Long = C.TIME_UNSET
    private var duration: Long = C.TIME_UNSET

    /**
     * Kept in one field so removeCallbacks can cancel the pending post before a new one is
     * scheduled, leaving at most one update queued.
     */
    private val updateProgressAction = Runnable { updateProgress() }

    init {

        LayoutInflater.from(context).inflate(R.layout._nova_native_media_video_player_view2, this)

        playerView = findViewById(R.id.player_view)
        playButton = findViewById(R.id.exo_play)
        pauseButton = findViewById(R.id.exo_pause)
        volumeOnButton = findViewById(R.id.exo_volume_on)
        volumeOffButton = findViewById(R.id.exo_volume_off)

        // Play, pause and volume-off start hidden until updatePlayPause and updateVolumeButton run
        // with a player and a window. The !! makes a layout lacking any of these ids fail at
        // construction.
        playButton!!.isVisible = false
        pauseButton!!.isVisible = false
        volumeOffButton!!.isVisible = false

        playButton!!.setOnClickListener(componentListener)
        pauseButton!!.setOnClickListener(componentListener)
        volumeOnButton!!.setOnClickListener(componentListener)
        volumeOffButton!!.setOnClickListener(componentListener)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * A negative position keeps the player's default start. Volume defaults to 0, so the video
     * starts muted unless a volume is given. The seek happens after prepare, and play after both.
     */
    @OptIn(UnstableApi::class)
    fun setDataSource(
        videoUrl: String,
        position: Long = -1L,
        volume: Float = 0.0f,
        autoplay: Boolean = false,
        looping: Boolean = false
    ) {
        // An existing player is stopped, paused and cleared for reuse, so the old video's play
        // state does not start the new one; setPlayer then returns early because it is already
        // attached. Otherwise a new player is built and attached.
        val player = (this.player?.apply {
            stop()
            pause()
            clearMediaItems()
        } ?: createPlayer()).also {
            setPlayer(it)
        }

        val source = createMediaSource(videoUrl)
        player.setMediaSource(source)
        player.volume = volume
        player.repeatMode = if (looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.prepare()
        if (position >= 0) {
            player.seekTo(position)
        }
        if (autoplay) {
            player.play()
        }
    }

    /**
     * The listener is notified whether or not a player is attached, with the caller's reason.
     */
    fun resume(reason: String) {
        player?.play()
        listener?.onPlay(reason)
    }

    /**
     * Reflects the request to play rather than actual playback: it is true while buffering, and
     * also after the end if playWhenReady stays set.
     */
    val isPlaying: Boolean
        get() = player?.playWhenReady ?: false

    fun pause(reason: String) {
        player?.pause()
        listener?.onPause(reason)
    }

    /**
     * Detaches first, so the listener is removed and the view drops the player before it is freed.
     * player is null afterward, so the next setDataSource builds a new one.
     */
    fun release() {
        val oldPlayer = player
        setPlayer(null)
        oldPlayer?.release()
    }

    /**
     * Built from position, volume and playWhenReady, which match setDataSource's position, volume
     * and autoplay parameters; null without a player.
     */
    val playerState: PlayerState?
        get() {
            return player?.let { player ->
                PlayerState(player.currentPosition, player.volume, player.playWhenReady)
            }
        }

    private fun setPlayer(player: ExoPlayer?) {
        // Nothing to do if this player is already attached.
        if (this.player == player) {
            return
        }
        // Detach the old player if any.
        if (this.player != null) {
            this.player!!.removeListener(componentListener)
        }

        // Attach the new player.
        this.player = player

        // The view renders the new player, or none. updateAll then refreshes buttons and timeline
        // from the new player's state.
        playerView?.setPlayer(this.player)

        this.player?.addListener(componentListener)
        updateAll()
    }

    /**
     * Builds an ExoPlayer instance.
     */
    private fun createPlayer(): ExoPlayer {
        // The true flag lets the player request and react to audio focus using the default
        // attributes.
        return ExoPlayer.Builder(context)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .build()
    }

    /**
     * Builds the media source for the given media item.
     *
     * @param uri The uri to provide data to load when constructing the media source.
     */
    @OptIn(UnstableApi::class)
    private fun createMediaSource(uri: String): MediaSource {
        // When the cache manager returns a cache, reads go through it and fetched bytes are
        // written back; otherwise data comes straight over HTTP. FLAG_IGNORE_CACHE_ON_ERROR
        // bypasses the cache after a cache error.
        val simpleCache = NovaVideoCacheManager.getSimpleCache(context)
        val dataSourceFactory = (if (simpleCache != null) {
            CacheDataSource.Factory()
                .setCache(simpleCache)
                .setCacheWriteDataSinkFactory(
                    CacheDataSink.Factory().setCache(simpleCache)
                )
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        } else {
            DefaultHttpDataSource.Factory()
        })
        return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    /**
     * Runs on every attach, so the new or reused player's state replaces whatever the buttons
     * showed.
     */
    private fun updateAll() {
        updatePlayPause()
        updateVolumeButton()
        updateTimeline()
    }

    /**
     * Without a player nothing is reported. Otherwise onDurationUpdate fires only when
     * contentDuration differs from the stored value, and progress is then refreshed, which also
     * reschedules polling.
     */
    private fun updateTimeline() {
        val player = this.player ?: return
        val duration = player.contentDuration
        val durationChanged = duration != this.duration
        this.duration = duration
        if (durationChanged) {
            listener?.onDurationUpdate(duration)
        }
        updateProgress()
    }

    private fun updateProgress() {
        // While detached nothing is reported or scheduled, so polling stops until a later player
        // event calls this again.
        if (!isAttachedToWindow) {
            return
        }

        val player = this.player
        val position = player?.contentPosition ?: 0L
        val bufferedPosition = player?.contentBufferedPosition ?: 0L
        val positionChanged = position != currentPosition
        val bufferedPositionChanged = bufferedPosition != currentBufferedPosition
        currentPosition = position
        currentBufferedPosition = bufferedPosition
        if (positionChanged || bufferedPositionChanged) {
            listener?.onProgressUpdate(position, bufferedPosition)
        }

        // Remove scheduled updates.
        removeCallbacks(updateProgressAction)
        // Schedule an update if necessary.
        val playbackState = player?.playbackState ?: Player.STATE_IDLE
        // For example, at position 2300 ms and speed 2.0, the wait is 1000 - 2300 % 1000 = 700 ms
        // of media time, or 350 ms real. After clamping to the controller's intervals, the next
        // update lands near the 3000 ms mark.
        if (player != null && player.isPlaying) {
            // Media time left until the next full second, at most one second.
            val mediaTimeDelayMs = (C.MILLIS_PER_SECOND - position % C.MILLIS_PER_SECOND)
                .coerceAtMost(VideoPlayerController.MAX_UPDATE_INTERVAL_MS)
            // Convert media time to real time using the playback speed.
            val playbackSpeed: Float = player.playbackParameters.speed
            var delayMs = if (playbackSpeed > 0) ((mediaTimeDelayMs / playbackSpeed).toLong())
                else VideoPlayerController.MAX_UPDATE_INTERVAL_MS
            delayMs = delayMs.coerceIn(
                VideoPlayerController.DEFAULT_TIME_BAR_MIN_UPDATE_INTERVAL_MS,
                VideoPlayerController.MAX_UPDATE_INTERVAL_MS
            )
            postDelayed(updateProgressAction, delayMs)
        } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            postDelayed(updateProgressAction, VideoPlayerController.MAX_UPDATE_INTERVAL_MS)
        }
    }

    /**
     * Exactly one volume button shows: volume-on while volume is above zero, volume-off at zero or
     * without a player.
     */
    private fun updateVolumeButton() {
        if (!isAttachedToWindow) {
            return
        }

        val volume: Float = player?.volume ?: 0.0f
        volumeOnButton?.isVisible = volume > 0.0f
        volumeOffButton?.isVisible = !(volume > 0.0f)
    }

    /**
     * Null until the first state is shown, so that state is applied whichever it is.
     */
    private var shouldShowPauseButton: Boolean? = null

    private fun updatePlayPause() {
        if (!isAttachedToWindow) {
            return
        }
        // Views change only when the wanted state differs from the stored one, so repeated events
        // leave them alone.
        val shouldShowPauseButton: Boolean = shouldShowPauseButton()
        if (this.shouldShowPauseButton != shouldShowPauseButton) {
            this.shouldShowPauseButton = shouldShowPauseButton
            playButton?.isVisible = !shouldShowPauseButton
            pauseButton?.isVisible = shouldShowPauseButton
        }
    }

    /**
     * Pause shows while play is requested and the player is buffering or ready. After the end or
     * while idle, play shows even if playWhenReady is still set.
     */
    private fun shouldShowPauseButton(): Boolean {
        val player = this.player
        return player != null && player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE && player.playWhenReady
    }

    private inner class ComponentListener : Player.Listener, View.OnClickListener {

        private var isPlayingOrBuffering = false

        /**
         * Media3 delivers a batch of changes here after the individual callbacks. Volume is also
         * refreshed on the first rendered frame.
         */
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                updatePlayPause()
            }
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED
                )
            ) {
                updateProgress()
            }
            if (events.containsAny(Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_TIMELINE_CHANGED)) {
                updateTimeline()
            }
            if (events.containsAny(Player.EVENT_VOLUME_CHANGED, Player.EVENT_RENDERED_FIRST_FRAME)) {
                updateVolumeButton()
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            updateIsPlayingOrBuffering()
        }

        /**
         * On the end, position and buffered position are both reported as the stored duration,
         * since the polled position may stop short of it.
         */
        override fun onPlaybackStateChanged(playbackState: Int) {
            updateIsPlayingOrBuffering()
            if (playbackState == Player.STATE_ENDED) {
                listener?.onProgressUpdate(duration, duration)
            }
        }

        private fun updateIsPlayingOrBuffering() {
            val isPlayingOrBuffering = isPlayingOrBuffering()
            if (this.isPlayingOrBuffering != isPlayingOrBuffering) {
                this.isPlayingOrBuffering = isPlayingOrBuffering
                listener?.onIsPlayingOrBufferingChanged(isPlayingOrBuffering)
            }
        }

        private fun isPlayingOrBuffering(): Boolean {
            val player: Player = this@VideoPlayerView2.player ?: return false
            return player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE && player.playWhenReady
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // With REPEAT_MODE_ONE a loop wraps to the start as an automatic transition without
            // reaching ENDED, so full progress is reported for the finished pass.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                listener?.onProgressUpdate(duration, duration)
            }
        }

        /**
         * Buttons do nothing without a player. Volume toggles between 0 and 1, so after unmuting
         * the volume is 1 whatever setDataSource gave.
         */
        override fun onClick(v: View?) {
            val player = this@VideoPlayerView2.player ?: return
            if (v === playButton) {
                player.play()
                listener?.onUserPlay()
            } else if (v === pauseButton) {
                player.pause()
                listener?.onUserPause()
            } else if (v === volumeOnButton) {
                player.volume = 0.0f
                listener?.onUserMute()
            } else if (v === volumeOffButton) {
                player.volume = 1.0f
                listener?.onUserUnmute()
            }
        }
    }
}
