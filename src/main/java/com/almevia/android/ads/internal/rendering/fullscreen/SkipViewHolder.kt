package com.almevia.android.ads.internal.rendering.fullscreen

import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.almevia.android.ads.R

/**
 * Manages skip indicator countdown.
 * Shows the countdown text while time remains, then shows the skip x_icon
 * and makes the view clickable.
 *
 * Calling start() again cancels any running timer and restarts it
 * from the remaining time.
 */
internal class SkipViewHolder(private val view: View, skipAfter: Int) {

    private val icon: ImageView? = view.findViewById<ImageView>(R.id.ad_x_icon)
    private val text: TextView? = view.findViewById<TextView>(R.id.ad_x_text)
    private var remainingTime: Long = skipAfter * 1000L  // configurable countdown duration
    private var timer: CountDownTimer? = null

    fun setCountdown(seconds: Int) {
        if (seconds > 0) {
            text?.text = seconds.toString()
            text?.visibility = View.VISIBLE
            icon?.visibility = View.GONE
            view.isClickable = false
        } else {
            text?.text = null
            text?.visibility = View.GONE
            icon?.visibility = View.VISIBLE
            view.isClickable = true
        }
    }

    fun start() {
        // Nothing counts down once finished or when skipAfter was zero or negative; the view is
        // then left as it is.
        if (remainingTime <= 0L) return
        timer?.cancel()
        timer = object : CountDownTimer(remainingTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Saving the last tick lets start() after stop() resume from there instead of from
                // skipAfter.
                remainingTime = millisUntilFinished
                // Rounds to the nearest second: 4600 ms shows 5, 4400 ms shows 4.
                val secs = ((millisUntilFinished + 500) / 1000).toInt()
                setCountdown(secs)
            }
            override fun onFinish() {
                remainingTime = 0L
                setCountdown(0)
            }
        }.start()
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }
}
