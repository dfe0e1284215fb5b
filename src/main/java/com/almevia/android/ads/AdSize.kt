package com.almevia.android.ads

import android.content.Context
import android.util.TypedValue

/**
 * Sizes used to define the size of banner ads. You may set size for a
 * [com.almevia.android.ads.banner.BannerAdView] by setting its adSize.
 */
data class AdSize(
    val width: Int,
    val height: Int
) {

    /**
     * Returns the width converted from density-independent pixels to pixels.
     */
    fun getWidthInPixels(context: Context): Int =
        if (width >= 0)
            /**
             * Negative widths are returned as they are, unscaled. toInt() truncates, so 50 dp at
             * density 2.75 gives 137.5, then 137 px.
             */
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                width.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        else
            width

    /**
     * Returns the height converted from density-independent pixels to pixels.
     */
    fun getHeightInPixels(context: Context): Int =
        if (height >= 0)
            /**
             * Same rule as the width: a negative height passes through unscaled, and a scaled one
             * is truncated.
             */
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                height.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        else
            height

    companion object {
        /**
         * An invalid ad size of 0 x 0.
         */
        @JvmStatic
        val INVALID = AdSize(0, 0)

        /**
         * Banner size, 320 density-independent pixels wide and 50 density-independent pixels tall.
         */
        @JvmStatic
        val BANNER = AdSize(320, 50)

        /**
         * Medium rectangle size, 300 density-independent pixels wide and 250 density-independent
         * pixels tall.
         */
        @JvmStatic
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }

}
