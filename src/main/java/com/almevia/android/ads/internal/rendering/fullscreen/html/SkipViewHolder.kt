/*
 * Drives a skip control that stays hidden for a delay, then shows a per-second countdown, then
 * becomes a clickable skip button with an icon and an optional label. start() sets the total time
 * to delay plus countdown and runs a CountDownTimer that ticks once a second. Each tick stores the
 * remaining milliseconds, and updateUi picks the hidden, countdown or skip state from the rounded
 * seconds left. stop() cancels the timer and hides the control. skippable() becomes true only once
 * the time has run out while the root is visible.
 */
package com.almevia.android.ads.internal.rendering.fullscreen.html

import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.almevia.android.ads.R

/**
 * Manages a "skip" button overlay with delay + countdown.
 *
 * - skipDelay: seconds before the button appears.
 * - skipCountdown: seconds for the tick-based countdown.
 *
 * XML requirements:
 * @id/ad_x_icon  — ImageView showing the skip icon
 * @id/ad_x_text  — TextView showing tick or label
 */
internal class SkipViewHolder(
    /** Root skip-view container */
    private val root: View?
) {
    /**
     * Both views are null when root is null or the id is absent, and every later use goes through
     * a safe call.
     */
    private val iconView: ImageView? = root?.findViewById(R.id.ad_x_icon)
    private val textView: TextView? = root?.findViewById(R.id.ad_x_text)

    private var skipCountdown = 0
    private var skipLabel: String? = null
    private var skipIcon: Drawable? = null

    private var timer: CountDownTimer? = null
    /**
     * Milliseconds left across delay and countdown together; skippable() reads a value of 0 as
     * finished.
     */
    private var remaining = 0L

    init {
        // The control stays hidden until start() decides otherwise.
        root?.visibility = View.GONE
    }

    fun start(
        skipDelay: Int = 0,
        skipCountdown: Int = 0,
        skipText: String? = null,
        skipIcon: Drawable? = null,
    ) {
        // Cancelling first keeps an earlier timer from also driving the UI.
        stopTimer()
        this.skipCountdown = skipCountdown
        this.skipLabel = skipText
        this.skipIcon = skipIcon
        // For example, a delay of 3 and a countdown of 5 give 8000 ms.
        remaining = ((skipDelay + skipCountdown) * 1_000L)
        // With no delay the control shows at once; otherwise the first tick's state decides.
        root?.visibility = if (skipDelay > 0) View.GONE else View.VISIBLE
        startTimer()
    }

    fun stop() {
        stopTimer()
        root?.visibility = View.GONE
    }

    fun skippable(): Boolean =
        root?.visibility == View.VISIBLE && remaining == 0L

    private fun updateUi(remainingMs: Long) {
        val v = root ?: return
        // round to the nearest whole second remaining
        val total = ((remainingMs + 500) / 1000).toInt()
        when {
            // With delay 3 and countdown 5, totals 8 to 6 hide the control, 5 to 1 show the
            // number, and 0 shows the skip state.
            total > skipCountdown -> v.visibility = View.GONE
            total > 0 -> {
                showCountdown(total)
                v.visibility = View.VISIBLE
            }
            else -> {
                showSkip()
                v.visibility = View.VISIBLE
            }
        }
    }

    private fun showCountdown(seconds: Int) {
        textView?.run {
            text = seconds.toString()
            visibility = View.VISIBLE
        }
        iconView?.visibility = View.GONE
        // The control cannot be clicked while the countdown runs.
        root?.isClickable = false
        // force square shape for countdown
        root?.let(::makeSquare)
    }

    private fun showSkip() {
        if (skipLabel.isNullOrEmpty()) {
            textView?.visibility = View.GONE
            iconView?.run {
                visibility = View.VISIBLE
                setImageDrawable(skipIcon)
            }
            // force square shape when no label
            root?.let(::makeSquare)
        } else {
            textView?.run {
                text = skipLabel
                visibility = View.VISIBLE
            }
            iconView?.run {
                visibility = View.VISIBLE
                setImageDrawable(skipIcon)
            }
            // for skip + label use wrap_content width
            root?.let(::makeWrapContent)
        }
        // Only the skip state makes the control clickable.
        root?.isClickable = true
    }

    private fun makeSquare(view: View) {
        val lp = view.layoutParams
        // The width copies the current height, and reassigning layoutParams makes the view lay
        // itself out again.
        lp.width = lp.height
        view.layoutParams = lp
    }

    private fun makeWrapContent(view: View) {
        val lp = view.layoutParams
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = lp
    }

    private fun startTimer() {
        // When delay and countdown are both zero, the control goes straight to the skip state
        // without a timer.
        if (remaining <= 0L) {
            updateUi(0L)
            return
        }
        // The timer ticks every 1000 ms, counting down from the full remaining time.
        timer = object : CountDownTimer(remaining, 1_000L) {
            override fun onTick(ms: Long) {
                remaining = ms
                updateUi(ms)
            }
            override fun onFinish() {
                remaining = 0L
                updateUi(0L)
            }
        }.also { it.start() }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }
}
