/*
 * Plays a native ad's video in a media view. It restores the saved position, volume and play
 * intent from the ad session, so a view bound again to the same session picks up where it stopped.
 * setNativeAd sets up the player and gives an autoplay delay to AutoplayHelper. AutoplayHelper
 * posts a resume on the main-thread handler once the visibility tracker reports the view as
 * playable, and pauses again when visibility drops. VideoEventListener gets the player callbacks,
 * forwards progress to the ad's media listener, writes position, volume and play intent back into
 * the session, and reports start, quartile, completion, pause and mute events.
 */
package com.almevia.android.ads.internal.rendering

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.domain.VideoEvents
import com.almevia.android.ads.internal.rendering.video.VideoPlayerView2
import com.almevia.android.ads.internal.util.Stopwatch
import com.almevia.android.ads.internal.util.VisibilityTracker
import com.almevia.android.ads.internal.util.viewability.OMMediaEvents

class MediaViewVideoRenderer2 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MediaViewRenderer(context, attrs, defStyleAttr) {

    /**
     * Bound to the main looper, so the posted autoplay runnable runs on the UI thread, the same
     * thread as the view callbacks that cancel or reschedule it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val videoView: VideoPlayerView2?
    private var ad: NativeAdImpl? = null
    private val autoplayHelper = AutoplayHelper()

    private val visibilityTracker = VisibilityTracker(this, onVisibilityChanged = ::onVisibilityChanged)

    init {
        videoView = VideoPlayerView2(context)
        videoView.setBackgroundColor(context.getColor(android.R.color.black))
        addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun setNativeAd(ad: NativeAdImpl?, omMediaEvents: OMMediaEvents?) {
        // Binding the same ad again, or null again, returns at once, so the player is not reset
        // and a pending autoplay is left as it is.
        if (this.ad == ad) return
        this.ad = ad
        if (ad != null && ad.creative.video != null) {
            val video = ad.creative.video
            val adPlaybackState = ad.adSession.adPlaybackState
            // A non-negative stored position means this session has played before, so the cover is
            // skipped and the saved volume is kept. A position of -1 gives a fresh start with the
            // cover and the creative's mute setting.
            val resume = adPlaybackState.position >= 0
            val videoCover: String? = if (resume) null else video.coverUrl
            val volume = if (resume) adPlaybackState.volume else if (video.isMutePlay) 0f else 1f
            // A delay of -1 means no autoplay. For example, a resume whose playWhenReady is false
            // gives -1, a fresh autoplay with no cover gives 0, and a fresh autoplay with a
            // non-empty cover gives 1000 ms, so the cover shows first.
            val autoplayDelay = when {
                resume && adPlaybackState.playWhenReady -> 0L
                !resume && video.isAutoPlay -> if (videoCover.isNullOrEmpty()) 0L else 1000L
                else -> -1L
            }
            // The listener is attached before the data source, so the callbacks for the new source
            // are reported against this ad's session.
            videoView?.setListener(VideoEventListener(ad, VideoEvents(ad.adSession, omMediaEvents)))
            videoView?.setDataSource(video.videoUrl, adPlaybackState.position, volume, looping = video.isLoopPlay)
            // playDelayed also cancels any play still pending from the ad that was bound before.
            autoplayHelper.playDelayed(autoplayDelay)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        visibilityTracker.startTracking()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        visibilityTracker.stopTracking()
        videoView?.release()
        ad = null
    }

    /**
     * Called by the visibility tracker.
     *
     * Autoplay is allowed only while more than 75% of the view's pixels are visible.
     */
    private fun onVisibilityChanged(visibility: Long, total: Long) {
        // Integer division truncates, and a total of 0 counts as not visible. For example, 760 of
        // 1000 pixels gives 76, which is playable, while exactly 750 gives 75, which is not.
        val percent = if (total > 0) visibility * 100 / total else 0
        val playable = percent > 75
        autoplayHelper.setPlayable(playable)
    }

    private inner class AutoplayHelper {

        /**
         * The pending play is used up only once it runs, so a play cancelled by leaving view is
         * scheduled again when the view is playable again.
         */
        private val playRunnable = Runnable {
            // Setting the delay to -1 marks autoplay as used, so a later visibility change posts
            // nothing until a visibility pause or playDelayed sets a delay again.
            playDelayMills = -1L
            videoView?.resume(VideoPlayerView2.REASON_VISIBILITY_CHANGED)
        }

        private var playable: Boolean = false
        /**
         * A value of -1 means no play is pending, and any value of 0 or more is the wait in
         * milliseconds before resuming.
         */
        private var playDelayMills: Long = -1L

        fun playDelayed(delayMills: Long) {
            // If the view is not playable yet, the delay is only stored. schedulePlay then posts
            // it when setPlayable(true) arrives.
            handler.removeCallbacks(playRunnable)
            playDelayMills = delayMills
            if (playable) {
                schedulePlay()
            }
        }

        fun setPlayable(playable: Boolean) {
            // Only real transitions act, so repeated visibility reports neither repost the
            // runnable nor restart its delay.
            if (this.playable != playable) {
                this.playable = playable
                onPlayableChanged()
            }
        }

        fun needAutoPlay(): Boolean = playDelayMills >= 0L

        private fun onPlayableChanged() {
            handler.removeCallbacks(playRunnable)
            if (playable) {
                schedulePlay()
            } else {
                // Only a video that is actually playing is paused here, and the delay of 0 makes
                // it resume at once when the view becomes visible again. A video the user had
                // paused stays paused.
                if (videoView?.isPlaying == true) {
                    videoView?.pause(VideoPlayerView2.REASON_VISIBILITY_CHANGED)
                    playDelayMills = 0
                }
            }
        }

        private fun schedulePlay() {
            if (playDelayMills >= 0L) {
                handler.postDelayed(playRunnable, playDelayMills)
            }
        }
    }

    private class VideoEventListener(private val ad: NativeAdImpl, private val events: VideoEvents) :
        VideoPlayerView2.Listener {
        private var position: Long = 0L
        private var duration: Long = 0L
        private var percent: Int = -1
        private var isPlayingOrBuffering: Boolean = false
        /**
         * Measures time spent playing or buffering; its elapsed time is sent with the start event.
         */
        private var stopwatch = Stopwatch()

        override fun onIsPlayingOrBufferingChanged(isPlayingOrBuffering: Boolean) {
            this.isPlayingOrBuffering = isPlayingOrBuffering
            if (isPlayingOrBuffering) {
                stopwatch.start()
            } else {
                stopwatch.stop()
            }
        }

        override fun onPlay(reason: String) {
            events.onVideoResume(
                reason
            )
            // Only play and pause by the user change playWhenReady, so a pause caused by
            // visibility does not change whether the video resumes when bound again.
            if (reason == VideoPlayerView2.REASON_USER_INTERACTION) {
                ad.adSession.adPlaybackState.playWhenReady = true
            }
        }

        override fun onPause(reason: String) {
            events.onVideoPause(
                reason,
                duration.toInt(),
                position.toInt()
            )
            if (reason == VideoPlayerView2.REASON_USER_INTERACTION) {
                ad.adSession.adPlaybackState.playWhenReady = false
            }
        }

        override fun onUserPlay() = super.onUserPlay()

        override fun onUserPause() = super.onUserPause()

        override fun onUserMute() {
            events.onVideoMute()
            // This saved volume is what setNativeAd applies when the session resumes.
            ad.adSession.adPlaybackState.volume = 0f
        }

        override fun onUserUnmute() {
            events.onVideoUnmute()
            ad.adSession.adPlaybackState.volume = 1f
        }

        override fun onDurationUpdate(duration: Long) {
            this.duration = duration
            ad.mediaListener?.onDurationUpdate(duration)
        }

        override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
            // The media listener is called before the validity check, so it also receives updates
            // with a negative position or an unknown duration.
            ad.mediaListener?.onProgressUpdate(position, bufferedPosition)
            // A duration that is not positive would make the percentage below divide by zero or
            // lose its meaning.
            if (position < 0L || duration <= 0L) return
            // Compares the previous position with the new one, so the 3-second event fires on each
            // upward crossing. For example, going from 2900 to 3100 fires it, and after a loop
            // back near 0 it can fire again.
            if (this.position < 3000 && position >= 3000) {
                events.onVideoProgress(3000)
            }
            this.position = position
            ad.adSession.adPlaybackState.position = position
            // For example, position 4500 of duration 10000 gives 45. Coming from 20, only the
            // first quartile fires.
            val percent = (position * 100 / duration).toInt()
            // An update that passes several of these milestones sends each of them, in order.
            // The starting -1 makes the first valid update fire start.
            if (this.percent < 0 && percent >= 0) {
                events.onVideoStart(duration.toInt(), stopwatch.elapsedMills().toInt())
            }
            if (this.percent < 25 && percent >= 25) {
                events.onVideoFirstQuartile()
            }
            if (this.percent < 50 && percent >= 50) {
                events.onVideoMidpoint()
            }
            if (this.percent < 75 && percent >= 75) {
                events.onVideoThirdQuartile()
            }
            if (this.percent < 100 && percent >= 100) {
                // The stopwatch restarts from zero and keeps running if the player is still
                // playing or buffering.
                stopwatch.reset()
                if (isPlayingOrBuffering) {
                    stopwatch.start()
                }
                events.onVideoComplete()
            }
            // Falling below 100 after reaching it means playback looped back to the start. For
            // example, going from 100 to 2 adds one repeat.
            if (this.percent >= 100 && percent < 100) {
                ad.adSession.adPlaybackState.repeatCount += 1
            }
            this.percent = percent
        }
    }
}
