/*
 * Turns the default display's rotation and the current configuration orientation into an
 * orientation name such as portrait or landscapeLeft. It first infers whether the device is
 * naturally portrait, then maps the rotation through one of two tables. It returns unknown when no
 * display can be found.
 */
package com.almevia.android.ads.internal.util

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.WindowManager

@Suppress("DEPRECATION")
internal fun getDeviceOrientation(context: Context): String {
    // From API 30 (R) the display comes from DisplayManager; older versions use
    // WindowManager.defaultDisplay, the deprecated path that the Suppress annotation covers.
    val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.getSystemService(Context.DISPLAY_SERVICE)
            ?.let { it as? DisplayManager }
            ?.getDisplay(Display.DEFAULT_DISPLAY)
    } else {
        context.getSystemService(Context.WINDOW_SERVICE)
            ?.let { it as? WindowManager }
            ?.defaultDisplay
    }
    // With no display service or no display, this returns before the configuration is read.
    val rotation = display?.rotation ?: return "unknown"
    val orientation = context.resources.configuration.orientation

    // Whether the device's natural orientation is portrait, inferred from rotation and current orientation
    val isNaturallyPortrait = when (rotation) {
        Surface.ROTATION_0, Surface.ROTATION_180 -> orientation == Configuration.ORIENTATION_PORTRAIT
        else -> orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    return if (isNaturallyPortrait) {
        when (rotation) {
            Surface.ROTATION_0   -> "portrait"
            Surface.ROTATION_90  -> "landscapeLeft"
            Surface.ROTATION_180 -> "portraitUpsideDown"
            Surface.ROTATION_270 -> "landscapeRight"
            else -> "unknown"
        }
    } else {
        // On a naturally landscape device the names shift by one step: for example, ROTATION_90
        // with a portrait configuration lands here and gives portraitUpsideDown.
        when (rotation) {
            Surface.ROTATION_0   -> "landscapeLeft"
            Surface.ROTATION_90  -> "portraitUpsideDown"
            Surface.ROTATION_180 -> "landscapeRight"
            Surface.ROTATION_270 -> "portrait"
            else -> "unknown"
        }
    }
}
