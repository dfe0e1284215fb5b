/*
 * Detects whether the device is in night mode and sets an activity's system UI flags to match. The
 * layout always extends under the status bar. In day mode the status bar, and from API 26 the
 * navigation bar, also get dark icons.
 */
package com.almevia.android.ads.internal.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View

internal object Themes {

    fun isNightModeActive(context: Context) : Boolean {
        val configuration = context.resources.configuration
        // API 30 and newer expose the flag directly. Older versions compare the night bits of
        // uiMode.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            configuration.isNightModeActive
        } else {
            configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
    }

    fun applyTheme(activity: Activity) {

        val isNightMode = isNightModeActive(activity)
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        if(!isNightMode) {
            flags = flags or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }

        // Assignment replaces any flags already on the decor view rather than adding to them.
        activity.window.decorView.systemUiVisibility = flags
    }
}
