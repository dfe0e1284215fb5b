/*
 * Shows a native ad's video inside a media view and starts or pauses it according to how much of
 * the view is on screen. setNativeAd configures the player from the creative and from the
 * session's saved adPlaybackState, then hands a start delay to AutoplayHelper. The visibility
 * tracker runs from attach to detach and feeds onVisibilityChanged, which lets AutoplayHelper play
 * only above 95 percent visible. AutoplayHelper posts resumes on the main-thread handler and
 * pauses the video when it is hidden. VideoEventListener turns player callbacks into tracking
 * events and writes progress, volume and play intent back into the shared adPlaybackState, which
 * savePlaybackState also fills on detach.
 */
package com.almevia.android.ads.internal.rendering

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent

import com.almevia.android.ads.AdFeatures
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.domain.VideoEvents
import com.almevia.android.ads.internal.rendering.video.VideoPlayerView
import com.almevia.android.ads.internal.util.Stopwatch
import com.almevia.android.ads.internal.util.VisibilityTracker
import com.almevia.android.ads.internal.util.viewability.OMMediaEvents

class MediaViewVideoRenderer @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MediaViewRenderer(context, attributeSet, defStyleAttr) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Looked up once from the inflated layout; every use goes through a safe call, so a layout
     * without the player turns these calls into no-ops.
     */
    private val videoView: VideoPlayerView?
    private var ad: NativeAdImpl? = null
    private val autoplayHelper = AutoplayHelper()
    private val visibilityTracker =
        VisibilityTracker(this) { visiblePixels, totalPixels ->
            onVisibilityChanged(visiblePixels, totalPixels)
        }
    private var popupCtaHelper: PopupCallToActionHelper? = null

    /**
     * The last reported visible pixel count, kept so a change from 0 (hidden) to shown can be
     * detected.
     */
    private var visiblePixels: Long = 0

    init {
        // Inflating with this view as root attaches the layout to it, so the player is found under
        // the returned view.
        val view = LayoutInflater.from(context).inflate(R.layout._nova_native_media_video, this)
        videoView = view.findViewById(R.id.video_player)
    }

    fun setUseController(useController: Boolean) {
        videoView?.setUseController(useController)
    }

    override fun setNativeAd(ad: NativeAdImpl?, omMediaEvents: OMMediaEvents?) {
        // Passing the same ad again does nothing; an ad without a video is stored, but the player
        // is not set up for it.
        if (this.ad != ad) {
            this.ad = ad
            if (ad?.creative?.video == null) {
                return
            }
            // The popup helper is created once, on first need, and reused; a creative that does
            // not qualify clears the call to action on an existing helper.
            if (AdFeatures.isPopupCtaEnabled(ad) && !ad.creative.video.isClickable) {
                if (popupCtaHelper == null) {
                    popupCtaHelper =
                        PopupCallToActionHelper(this)
                }
                popupCtaHelper?.setCallToAction(ad.callToAction) { ad.onAdClicked(it, "popup_cta") }
            } else {
                popupCtaHelper?.setCallToAction(null)
            }
            val video = ad.creative.video
            val adPlaybackState = ad.adSession.adPlaybackState
            // A negative saved position means no earlier playback; otherwise playback resumes
            // there with the saved volume and without the cover.
            val continuePlay = adPlaybackState.position >= 0
            val coverUrl = if (continuePlay) null else video.coverUrl
            val volume = if (continuePlay) adPlaybackState.volume else {
                if (video.isMutePlay) 0.0f else 1.0f
            }
            // A shown cover image delays autoplay; -1 means no autoplay
            val autoPlayDelay = when {
                // For example, a fresh autoplay video with a cover gets 1000 ms and one without a
                // cover gets 0, while a continued video that was not playing gets -1.
                continuePlay && adPlaybackState.playWhenReady -> 0L
                !continuePlay && video.isAutoPlay -> {
                    if (coverUrl.isNullOrEmpty()) 0L else 1000L
                }
                else -> -1L
            }
            // The player view takes clicks only when the creative itself is not clickable.
            videoView?.isClickable = !video.isClickable
            videoView?.setListener(
                VideoEventListener(
                    ad,
                    VideoEvents(ad.adSession, omMediaEvents),
                    popupCtaHelper
                )
            )
            videoView?.setDataSource(
                video.videoUrl,
                coverUrl,
                adPlaybackState.position,
                volume,
                looping = video.isLoopPlay
            )
            // This only records the delay; play is posted now if the view is already playable,
            // otherwise once visibility crosses the threshold.
            autoplayHelper.playDelayed(autoPlayDelay)
            if (ad.creative.video.isContinuePlay) {
                // The stored intent is true whenever autoplay was scheduled, that is, whenever the
                // delay is zero or more.
                ad.adSession.adPlaybackState.playWhenReady = autoPlayDelay >= 0
            }
            adPlaybackState.volume = volume
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // The popup helper sees every intercepted touch, but whether to intercept is still decided
        // only by the superclass.
        popupCtaHelper?.onInterceptTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        visibilityTracker.startTracking()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Continue-play creatives keep the session state current through the listener, so only
        // other creatives take a snapshot here, before the player is released.
        val continuePlay = ad?.creative?.video?.isContinuePlay ?: false
        if (!continuePlay) {
            savePlaybackState()
        }
        visibilityTracker.stopTracking()
        videoView?.release()
        // Clearing the ad makes a later setNativeAd with the same ad set up the player again.
        ad = null
    }

    private fun onVisibilityChanged(visiblePixels: Long, totalPixels: Long) {
        // Runs only on the change from hidden to visible: a continue-play ad that was clicked and
        // has a saved position above 0 has the player moved to that saved state.
        if (this.visiblePixels == 0L && visiblePixels > 0) {
            val continuePlay = ad?.creative?.video?.isContinuePlay ?: false
            if (continuePlay) {
                ad?.adSession
                    ?.takeIf { it.adClickedAt > 0 && it.adPlaybackState.position > 0 }
                    ?.let {
                        videoView?.update(
                            it.adPlaybackState.position,
                            it.adPlaybackState.volume,
                            it.adPlaybackState.playWhenReady
                        )
                    }
            }
        }
        this.visiblePixels = visiblePixels
        // For example, 960 of 1000 pixels gives 96 and is playable, while 950 gives 95 and is not;
        // a zero total counts as 0 percent.
        val percent = if (totalPixels > 0) visiblePixels * 100 / totalPixels else 0
        autoplayHelper.setPlayable(percent > 95)
    }

    private fun savePlaybackState() {
        // Nothing is saved if there is no view or no player state.
        val playerState = videoView?.playerState ?: return
        ad?.adSession?.adPlaybackState?.apply {
            position = playerState.position
            volume = playerState.volume
            // A pending autoplay also counts as wanting playback, so a video that was scheduled
            // but not yet started plays later.
            playWhenReady = playerState.playWhenReady || autoplayHelper.needAutoPlay()
        }
    }

    private inner class AutoplayHelper {
        private var playable = false
        /**
         * -1 means no play is pending; 0 or more is the delay in ms before the next resume.
         */
        private var playDelayMills = -1L

        private val playRunnable = Runnable {
            // The pending play is used up only once it runs, so a play cancelled by leaving view
            // is scheduled again when the view is playable again.
            playDelayMills = -1
            videoView?.resume(VideoPlayerView.REASON_VISIBILITY_CHANGED)
        }

        fun playDelayed(delayMills: Long) {
            // Removing the old callback first leaves only the latest request pending.
            handler.removeCallbacks(playRunnable)
            playDelayMills = delayMills
            if (playable) {
                schedulePlay()
            }
        }

        fun setPlayable(playable: Boolean) {
            // Only a real change acts, so repeated reports with the same result do not repost the
            // play.
            if (this.playable != playable) {
                this.playable = playable
                onPlayableChanged()
            }
        }

        fun needAutoPlay() = playDelayMills >= 0

        private fun onPlayableChanged() {
            // Every change drops any pending play before deciding again.
            handler.removeCallbacks(playRunnable)
            when {
                playable -> {
                    schedulePlay()
                }
                else -> {
                    if (videoView?.isPlaying == true) {
                        videoView.pause(VideoPlayerView.REASON_VISIBILITY_CHANGED)
                        // A video paused by going off screen gets delay 0, so it resumes at once
                        // when visible again; a video that was not playing keeps its pending
                        // value.
                        playDelayMills = 0
                    }
                }
            }
        }

        private fun schedulePlay() {
            if (playDelayMills >= 0) {
                handler.postDelayed(playRunnable, playDelayMills)
            }
        }
    }

    private class VideoEventListener(
        private val ad: NativeAdImpl,
        private val events: VideoEvents,
        private val popupCtaHelper: PopupCallToActionHelper?
    ) : VideoPlayerView.Listener {

        /**
         * The last position at or above 0 seen with a known duration; onPause reports it and it
         * marks where the 3-second event was crossed.
         */
        private var position = 0L
        private var duration = 0L
        private var percent = -1
        private var isPlayingOrBuffering = false
        /**
         * Runs while the video plays or buffers; its elapsed time goes with the start event.
         */
        private var stopwatch = Stopwatch()

        override fun onIsPlayingOrBufferingChanged(isPlayingOrBuffering: Boolean) {
            this.isPlayingOrBuffering = isPlayingOrBuffering
            if (isPlayingOrBuffering) {
                // The popup call to action is hidden during playback and shown whenever playback
                // stops.
                popupCtaHelper?.hide()
                stopwatch.start()
            } else {
                popupCtaHelper?.show()
                stopwatch.stop()
            }
        }

        override fun onPlay(reason: String) {
            events.onVideoResume(reason)
            val continuePlay = ad.creative.video?.isContinuePlay ?: false
            // Only plays started by the user change the stored intent, so pauses and resumes
            // caused by visibility leave it as it was.
            if (continuePlay && reason == VideoPlayerView.REASON_USER_INTERACTION) {
                ad.adSession.adPlaybackState.playWhenReady = true
            }
        }

        override fun onPause(reason: String) {
            events.onVideoPause(reason, duration.toInt(), position.toInt())
            val continuePlay = ad.creative.video?.isContinuePlay ?: false
            if (continuePlay && reason == VideoPlayerView.REASON_USER_INTERACTION) {
                ad.adSession.adPlaybackState.playWhenReady = false
            }
        }

        override fun onUserMute() {
            events.onVideoMute()
            val continuePlay = ad.creative.video?.isContinuePlay ?: false
            if (continuePlay) {
                // Continue-play creatives store the mute state as volume 0 or 1.
                ad.adSession.adPlaybackState.volume = 0.0f
            }
        }

        override fun onUserUnmute() {
            events.onVideoUnmute()
            val continuePlay = ad.creative.video?.isContinuePlay ?: false
            if (continuePlay) {
                ad.adSession.adPlaybackState.volume = 1.0f
            }
        }

        override fun onDurationUpdate(duration: Long) {
            this.duration = duration
            // Forwarded on every update, before any checks.
            ad.mediaListener?.onDurationUpdate(duration)
        }

        override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
            ad.mediaListener?.onProgressUpdate(position, bufferedPosition)
            val duration = this.duration
            // A negative position or an unknown duration sends no tracking.
            if (position < 0 || duration <= 0) {
                return
            }

            // The 3-second event fires once, on the update that crosses 3000 ms.
            if (this.position < 3_000L && position >= 3_000L) {
                events.onVideoProgress(3000L)
            }

            this.position = position

            val continuePlay = ad.creative.video?.isContinuePlay ?: false
            if (continuePlay) {
                ad.adSession.adPlaybackState.position = position
            }

            // For example, 7,500 of 30,000 ms gives 25 and fires the first quartile.
            val percent = (position * 100 / duration).toInt()
            // The percent starts at -1, so the first valid update sends the start event. An update
            // that passes several milestones sends each of them, in order.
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
                // On completion the stopwatch restarts from zero and keeps running if playback
                // continues, so the next loop is timed separately.
                stopwatch.reset()
                if (isPlayingOrBuffering) {
                    stopwatch.start()
                }
                events.onVideoComplete()
            }
            if (this.percent >= 100 && percent < 100) {
                // A drop from 100 back below it, for example from 100 to 2, means the video has
                // looped, so one repeat is counted.
                ad.adSession.adPlaybackState.repeatCount += 1
            }
            this.percent = percent
        }
    }
}
