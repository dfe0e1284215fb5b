/*
 * Inflates a video control bar into this FrameLayout, connects its play, pause and volume buttons
 * to a Media3 Player, and reports playback progress to a listener. setPlayer registers
 * ComponentListener, so player events refresh the buttons and timeline, and button clicks send
 * commands to the player and then notify UserInteractionListener. updateProgress re-posts itself
 * with postDelayed while the player is playing or buffering; hide and detaching from the window
 * cancel the pending tick. The button updates do nothing while the view is hidden or detached, so
 * show and onAttachedToWindow run a full refresh.
 */
package com.almevia.android.ads.internal.rendering.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import com.almevia.android.ads.R
import java.util.Formatter
import java.util.Locale

class VideoPlayerController @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * One object acts as both the player listener and the click listener for all four buttons;
     * onClick tells the buttons apart by comparing the clicked view with each field.
     */
    private val componentListener = ComponentListener()
    private val playButton: View?
    private val pauseButton: View?
    private val volumeOnButton: View?
    private val volumeOffButton: View?
    private val remainingDurationView: TextView?
    private val formatBuilder = StringBuilder()
    /**
     * Writes into formatBuilder; the pair is handed to Util.getStringForTime so every tick reuses
     * the same builder.
     */
    private val formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())
    /**
     * Starts false, so init hides the remaining-duration view; setShowRemainingDurationView
     * compares against it so the fade only runs when the wanted state changes.
     */
    private var showRemainingDurationView = false
    /**
     * A single Runnable instance, so removeCallbacks can cancel whatever tick is already queued
     * before a new one is posted.
     */
    private val updateProgressAction = Runnable { this.updateProgress() }

    private var player: Player? = null
    private var progressUpdateListener: ProgressUpdateListener? = null
    private var userInteractionListener: UserInteractionListener? = null

    /**
     * updateTimeline resets this to 0, so reported positions equal the player's content positions.
     */
    private var currentWindowOffset: Long = 0
    /**
     * Starting at C.TIME_UNSET means the first updateProgress sees a change and reports to the
     * listener.
     */
    private var currentPosition: Long = C.TIME_UNSET
    private var currentBufferedPosition: Long = C.TIME_UNSET
    private var duration: Long = C.TIME_UNSET

    init {
        LayoutInflater.from(context).inflate(R.layout._nova_native_media_video_controller, this)

        playButton = findViewById(R.id.player_controller_play)
        playButton?.setOnClickListener(componentListener)

        pauseButton = findViewById(R.id.player_controller_pause)
        pauseButton?.setOnClickListener(componentListener)

        volumeOnButton = findViewById(R.id.player_controller_volume_on)
        volumeOnButton?.setOnClickListener(componentListener)

        volumeOffButton = findViewById(R.id.player_controller_volume_off)
        volumeOffButton?.setOnClickListener(componentListener)

        remainingDurationView = findViewById(R.id.player_controller_remaining_duration)
        remainingDurationView?.visibility = if (showRemainingDurationView) VISIBLE else GONE
    }

    /**
     * The old player loses the listener before the swap, so it no longer drives this view.
     */
    fun setPlayer(player: Player?) {
        if (this.player == player) return
        this.player?.removeListener(componentListener)
        this.player = player
        this.player?.addListener(componentListener)
        updateAll()
    }

    fun setProgressUpdateListener(listener: ProgressUpdateListener?) {
        this.progressUpdateListener = listener
    }

    fun setUserInteractionListener(listener: UserInteractionListener?) {
        this.userInteractionListener = listener
    }

    /**
     * Updates were skipped while hidden, so showing refreshes everything.
     */
    fun show() {
        if (!isVisible()) {
            visibility = VISIBLE
            updateAll()
        }
    }

    /**
     * Hiding cancels the queued tick; updateProgress checks only attachment, so a later player
     * event can start ticking again.
     */
    fun hide() {
        if (isVisible()) {
            visibility = GONE
            removeCallbacks(updateProgressAction)
        }
    }

    fun isVisible(): Boolean {
        return visibility == VISIBLE
    }

    private fun updateAll() {
        updatePlayPauseButton()
        updateVolumeButton()
        updateTimeline()
    }

    /**
     * Pause shows when a player exists, is neither ended nor idle, and has playWhenReady set, so
     * buffering with playWhenReady still shows pause.
     */
    private fun updatePlayPauseButton() {
        if (!isVisible() || !isAttachedToWindow) {
            return
        }
        val shouldShowPauseButton = shouldShowPauseButton()
        playButton?.visibility = if (shouldShowPauseButton) GONE else VISIBLE
        pauseButton?.visibility = if (shouldShowPauseButton) VISIBLE else GONE
    }

    private fun updateVolumeButton() {
        if (!isVisible() || !isAttachedToWindow) {
            return
        }
        // With no player the volume counts as 0, so the volume-off button shows.
        val volume = player?.volume ?: 0f
        volumeOnButton?.visibility = if (volume > 0) VISIBLE else GONE
        volumeOffButton?.visibility = if (volume > 0) GONE else VISIBLE
    }

    /**
     * The listener hears about the duration only when it differs from the stored value, including
     * a change to or from C.TIME_UNSET.
     */
    private fun updateTimeline() {
        val player = this.player ?: return
        currentWindowOffset = 0
        val duration = player.contentDuration
        val durationChanged = duration != this.duration
        this.duration = duration
        if (durationChanged) {
            progressUpdateListener?.onDurationUpdate(duration)
        }
        updateProgress()
    }

    @OptIn(UnstableApi::class)
    private fun updateProgress() {
        if (!isAttachedToWindow) {
            return
        }

        var newPosition = 0L
        var newBufferedPosition = 0L
        val player = this.player
        if (player != null) {
            newPosition = currentWindowOffset + player.contentPosition
            newBufferedPosition = currentWindowOffset + player.contentBufferedPosition
        }

        val positionChanged = newPosition != currentPosition
        val newBufferedPositionChanged = newBufferedPosition != currentBufferedPosition
        currentPosition = newPosition
        currentBufferedPosition = newBufferedPosition

        if (remainingDurationView != null && positionChanged) {
            // Example: duration 30000 and position 4000 give 26000 ms, shown as 0:26; an unset
            // duration makes the difference negative, so it is clamped to 0.
            val remainingDuration = (duration - newPosition).coerceAtLeast(0L)
            remainingDurationView.text = Util.getStringForTime(formatBuilder, formatter, remainingDuration)
            // The label fades in only while the position is at most 5000 ms and the duration is
            // known and positive, and fades out after that.
            val shouldShowRemainingDuration = newPosition <= 5 * C.MILLIS_PER_SECOND && duration > 0
            setShowRemainingDurationView(shouldShowRemainingDuration)
        }

        if (positionChanged || newBufferedPositionChanged) {
            progressUpdateListener?.onProgressUpdate(newPosition, newBufferedPosition)
        }

        // Clearing first keeps at most one tick queued.
        removeCallbacks(updateProgressAction)
        val playbackState = player?.playbackState ?: Player.STATE_IDLE
        if (player != null && player.isPlaying) {
            // Schedule the next update close to the next full media second, scaled by playback speed
            var delayMs = MAX_UPDATE_INTERVAL_MS
            // Example: at position 2300 there are 700 ms of media until the next full second; at
            // speed 2.0 that becomes 350 ms, which stays inside 200..1000; at speed 0.5 it becomes
            // 1400 and is clamped to 1000.
            val mediaTimeUntilNextFullSecondMs = C.MILLIS_PER_SECOND - newPosition % C.MILLIS_PER_SECOND
            delayMs = delayMs.coerceAtMost(mediaTimeUntilNextFullSecondMs)
            val playbackSpeed: Float = player.playbackParameters.speed
            delayMs = if (playbackSpeed > 0) (delayMs / playbackSpeed).toLong() else MAX_UPDATE_INTERVAL_MS
            delayMs = delayMs.coerceIn(
                DEFAULT_TIME_BAR_MIN_UPDATE_INTERVAL_MS,
                MAX_UPDATE_INTERVAL_MS
            )
            postDelayed(updateProgressAction, delayMs)
        } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            postDelayed(updateProgressAction, MAX_UPDATE_INTERVAL_MS)
        }
    }

    /**
     * The fade lasts 250 ms; the view becomes visible at the start so the fade-in can be seen, and
     * gone only at the end so the fade-out finishes.
     */
    private fun setShowRemainingDurationView(show: Boolean) {
        if (showRemainingDurationView != show) {
            showRemainingDurationView = show
            val view = remainingDurationView ?: return
            view.animate()
                .alpha(if (show) 1f else 0f)
                .setDuration(250)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        if (show) {
                            view.visibility = VISIBLE
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        if (!show) {
                            view.visibility = GONE
                        }
                    }
                })
                .start()
        }
    }

    /**
     * player is a mutable property, so it cannot be smart-cast and is dereferenced with !! at each
     * check.
     */
    private fun shouldShowPauseButton(): Boolean {
        return player != null &&
                player!!.playbackState != Player.STATE_ENDED &&
                player!!.playbackState != Player.STATE_IDLE &&
                player!!.playWhenReady
    }

    /**
     * Updates were skipped while detached, so attaching refreshes everything; detaching cancels
     * the queued tick.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAll()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(updateProgressAction)
    }

    /**
     * An idle player has to be prepared before play; an ended one seeks to the default position of
     * its current item so play starts it again.
     */
    private fun dispatchPlay(player: Player) {
        val state = player.playbackState
        if (state == Player.STATE_IDLE) {
            player.prepare()
        } else if (state == Player.STATE_ENDED) {
            player.seekTo(player.currentMediaItemIndex, C.TIME_UNSET)
        }
        player.play()
    }

    private fun dispatchPause(player: Player) {
        player.pause()
    }

    private fun dispatchVolume(player: Player, volume: Float) {
        player.volume = volume
    }

    /**
     * Values come from the player's content position, buffered position and duration, in
     * milliseconds.
     */
    interface ProgressUpdateListener {
        fun onProgressUpdate(position: Long, bufferedPosition: Long)
        fun onDurationUpdate(duration: Long)
    }

    interface UserInteractionListener {
        fun onUserPlay()
        fun onUserPause()
        fun onUserMute()
        fun onUserUnmute()
    }

    private inner class ComponentListener : Player.Listener, View.OnClickListener {
        /**
         * Media3 delivers events in batches; each group of events triggers only the refreshes it
         * affects, and a timeline change or discontinuity refreshes the duration and then the
         * progress.
         */
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED
                )
            ) {
                updatePlayPauseButton()
            }
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED
                )
            ) {
                updateProgress()
            }
            if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_POSITION_DISCONTINUITY)) {
                updateTimeline()
            }
            if (events.containsAny(Player.EVENT_VOLUME_CHANGED)) {
                updateVolumeButton()
            }
        }

        /**
         * The volume-on button is shown while the player is audible, so clicking it sets volume 0;
         * the volume-off button sets it back to 1.
         */
        override fun onClick(v: View?) {
            val player = this@VideoPlayerController.player ?: return
            if (v == playButton) {
                dispatchPlay(player)
                userInteractionListener?.onUserPlay()
            } else if (v == pauseButton) {
                dispatchPause(player)
                userInteractionListener?.onUserPause()
            } else if (v == volumeOnButton) {
                dispatchVolume(player, 0f)
                userInteractionListener?.onUserMute()
            } else if (v == volumeOffButton) {
                dispatchVolume(player, 1f)
                userInteractionListener?.onUserUnmute()
            }
        }
    }

    companion object {
        /**
         * Upper and lower bounds, in milliseconds, on the delay between progress ticks while
         * playing.
         */
        const val MAX_UPDATE_INTERVAL_MS = 1000L
        const val DEFAULT_TIME_BAR_MIN_UPDATE_INTERVAL_MS = 200L
    }
}
