/*
 * Shows a small call-to-action bubble inside the given container, placed near where the user last
 * lifted a finger, and animates it in and out. The container's touch handling must pass events to
 * onInterceptTouchEvent, which keeps the position and time of the last ACTION_UP. show() then
 * places the popup from that saved point, but only if a click listener was set through
 * setCallToAction and the release was less than 500 ms ago. hide() fades the popup out and sets it
 * to GONE.
 */
package com.almevia.android.ads.internal.rendering

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.almevia.android.ads.R

internal class PopupCallToActionHelper(private val container: ViewGroup) {

    private val context = container.context
    /**
     * Shifts the popup 20 dp to the left of the touch point; at density 2 this is -40 px.
     */
    private val xOffset = -20 * context.resources.displayMetrics.density
    private val popupView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout._nova_popup_cta, container, false)
    }
    private var x: Float = 0f
    private var y: Float = 0f
    private var eventTime: Long = 0

    fun setCallToAction(text: String?, listener: View.OnClickListener? = null) {
        popupView.findViewById<TextView?>(R.id.bubble_text)?.text = text
        popupView.setOnClickListener(listener)
    }

    fun onInterceptTouchEvent(ev: MotionEvent?) {
        // Only finger releases are kept, so show() places the popup at the end of a tap rather
        // than at its start.
        if (ev?.action == MotionEvent.ACTION_UP) {
            x = ev.x
            y = ev.y
            eventTime = ev.eventTime
        }
    }

    fun show() {
        if (!popupView.hasOnClickListeners()) return
        // Only pop up right after a touch
        if (SystemClock.uptimeMillis() - eventTime >= 500) return
        val parentWidth = container.width
        val parentHeight = container.height
        if (parentWidth <= 0 || parentHeight <= 0) return

        // The popup is measured only when it is first attached. Later calls use the sizes from the
        // container's own layout passes.
        if (popupView.parent == null) {
            popupView.measure(
                View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST)
            )
            container.addView(popupView)
        }
        val width = popupView.measuredWidth
        val height = popupView.measuredHeight
        // Clamping keeps the popup inside the container. With x=100, density 2, parentWidth 500
        // and width 200, the value 60 stays inside 0..300. With x=10 it becomes -30 and is clamped
        // to 0.
        val translationX = (x + xOffset).coerceIn(0f, (parentWidth - width).toFloat())
        val translationY = (y).coerceIn(0f, (parentHeight - height).toFloat())
        popupView.translationX = translationX
        popupView.translationY = translationY
        popupEnter(popupView)
    }

    fun hide() {
        popupExit(popupView)
    }

    private fun popupEnter(view: View) {
        view.alpha = 0f
        view.scaleX = 0.8f
        view.scaleY = 0.8f
        view.visibility = View.VISIBLE
        // Stops a running exit animation before the enter animation starts.
        view.animate().cancel()
        view.animate()
            .alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun popupExit(view: View, onEnd: (() -> Unit)? = null) {
        // An already hidden popup gets no new exit animation.
        if (view.visibility == View.GONE) return
        view.animate().cancel()
        view.animate()
            .alpha(0f).scaleX(0.8f).scaleY(0.8f)
            .setDuration(150)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                view.visibility = View.GONE
                onEnd?.invoke()
            }
            .start()
    }
}
