/*
 * Reports the music stream volume as a percentage to a callback, sending a value only when it
 * differs from the last one sent. startTracking registers a ContentObserver on system settings and
 * reports the current value at once. Each settings change then posts one delayed check on the
 * handler, so a burst of changes inside the throttle window leads to a single read. stopTracking
 * unregisters, drops any pending check and clears the last value, so the next start reports again.
 */
package com.almevia.android.ads.internal.rendering.mraid.util

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

class AudioVolumeMonitor(
    private val context: Context,
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val onVolumeChanged: (Float?) -> Unit
) {
    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var isTracking = false
    private var lastVolumePercentage: Float? = null

    /**
     * Fires for any system setting under this URI, not only volume; the later comparison filters
     * out changes that leave the percentage the same.
     */
    private val contentObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            notifyVolumeChangeThrottled()
        }
    }

    private var pendingNotification = false
    private val notifyRunnable = Runnable {
        pendingNotification = false
        checkAndNotifyVolumeChange()
    }

    fun startTracking() {
        if (isTracking) {
            return
        }

        isTracking = true
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            contentObserver
        )

        checkAndNotifyVolumeChange()
    }

    fun stopTracking() {
        if (!isTracking) {
            return
        }

        isTracking = false
        context.contentResolver.unregisterContentObserver(contentObserver)
        handler.removeCallbacks(notifyRunnable)
        pendingNotification = false
        lastVolumePercentage = null
    }

    /**
     * The pending flag stays set until the runnable runs, so further changes within those 100 ms
     * are absorbed.
     */
    private fun notifyVolumeChangeThrottled() {
        if (pendingNotification) {
            return
        }

        pendingNotification = true
        handler.postDelayed(notifyRunnable, THROTTLE_MILLIS)
    }

    private fun checkAndNotifyVolumeChange() {
        val volumePercentage = calculateVolumePercentage()

        if (volumePercentage != lastVolumePercentage) {
            lastVolumePercentage = volumePercentage
            onVolumeChanged(volumePercentage)
        }
    }

    /**
     * For example, volume 7 of a max of 15 gives about 46.67. A non-positive max or any thrown
     * exception yields null, which is then compared and passed on like any other value.
     */
    private fun calculateVolumePercentage(): Float? {
        return try {
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (maxVolume <= 0) {
                return null
            }

            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            (currentVolume.toFloat() / maxVolume.toFloat()) * 100f
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val THROTTLE_MILLIS = 100L
    }
}
