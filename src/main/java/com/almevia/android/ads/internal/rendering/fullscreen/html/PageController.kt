/*
 * Shows one adapter item at a time inside the container and switches pages by sliding views
 * horizontally. Assigning currentPage clamps the index, asks the adapter for a fresh view, adds it
 * to the container and, if a page was already shown, slides the old view out while the new one
 * slides in. The old view is removed from the container only when its slide animation ends.
 * nextPage and previousPage go through the same setter, so clamping and the listener call apply to
 * them too.
 */
package com.almevia.android.ads.internal.rendering.fullscreen.html

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Adapter

/**
 * Handles page transitions and slide animations for ad content.
 */
internal class PageController(
    private val container: ViewGroup,
    private val adapter: Adapter,
    private val onPageSelected: ((Int) -> Unit)? = null
) {

    /**
     * -1 means no page has been shown yet, so the first assignment never matches it, and with
     * currentView still null no animation runs.
     */
    private var currentIndex = -1
    private var currentView: View? = null

    var currentPage: Int
        get() = currentIndex
        set(index) {
            // With an empty adapter the setter does nothing and the index stays as it was.
            if (adapter.isEmpty) return

            // Clamped into range: with 3 items, 5 becomes 2 and -1 becomes 0, so nextPage on the
            // last page lands on the same index and returns here.
            val newIndex = index.coerceIn(0, adapter.count - 1)
            if (newIndex == currentIndex) return

            val oldView = currentView
            val newView = adapter.getView(newIndex, null, container)
            if (newView != null) {
                container.addView(newView)
            }

            if (oldView != null) {
                // Direction comes from comparing with the old index: going from 1 to 2 is forward,
                // so the new page enters from the right.
                val isForward = newIndex > currentIndex
                runSlideAnimation(
                    oldView = oldView,
                    newView = newView,
                    isForward = isForward
                ) {
                    container.removeView(oldView)
                }
            }

            // State is updated right after the animations start, without waiting for them to end.
            currentIndex = newIndex
            currentView = newView
            onPageSelected?.invoke(newIndex)
        }

    fun nextPage() {
        currentPage = currentIndex + 1
    }

    fun previousPage() {
        currentPage = currentIndex - 1
    }

    private fun runSlideAnimation(
        oldView: View,
        newView: View?,
        isForward: Boolean,
        onEnd: () -> Unit
    ) {
        // Forward moves place the new view at +width and send the old one to -width; backward
        // moves mirror both.
        val width = container.width.toFloat()
        val direction = if (isForward) 1 else -1

        newView?.run {
            translationX = width * direction
        }

        newView?.animate()
            ?.translationX(0f)
            ?.setDuration(250)
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.start()

        oldView.animate()
            .translationX(-width * direction)
            .setDuration(250)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { onEnd.invoke() }
            .start()
    }
}
