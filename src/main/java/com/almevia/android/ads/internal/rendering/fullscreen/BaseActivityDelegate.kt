/*
 * Wraps a FragmentActivity so subclasses can use activity-style calls such as setContentView,
 * findViewById and finish. It also sends the system back action to an overridable onBackPressed,
 * which finishes the activity by default.
 */
package com.almevia.android.ads.internal.rendering.fullscreen

import android.content.Context
import android.view.View
import android.view.Window
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

abstract class BaseActivityDelegate(protected val activity: FragmentActivity) : ActivityDelegate {
    val context: Context = activity
    val applicationContext: Context = activity.applicationContext
    val supportFragmentManager: FragmentManager = activity.supportFragmentManager
    val window: Window = activity.window

    init {
        // This callback is registered once, at construction, with the activity as its lifecycle
        // owner and enabled from the start, so every back press reaches onBackPressed instead of
        // the default handling.
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        })
    }

    fun setContentView(@LayoutRes layoutResID: Int) {
        activity.setContentView(layoutResID)
    }

    fun <T : View> findViewById(@IdRes id: Int): T? {
        return activity.findViewById(id)
    }

    fun finish() {
        activity.finish()
    }

    open fun onBackPressed() = finish()
}
