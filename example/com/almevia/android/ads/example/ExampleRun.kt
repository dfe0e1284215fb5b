package com.almevia.android.ads.example

import android.os.Looper
import com.almevia.android.ads.AdActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs ExampleActivity under Robolectric as a device would: starts it, lets the loads finish,
 * opens the interstitial it shows, closes it with back, starts the app again (the app-open ad now
 * comes from the cache the first start refilled), and prints what the listeners received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val example = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        waitFor { loads().size == 4 }

        shadowOf(example).nextStartedActivity?.let { intent ->
            val adActivity = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
            waitFor { true }
            adActivity.onBackPressedDispatcher.onBackPressed()
            waitFor { true }
        }

        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        waitFor { loads().size == 8 }

        ShadowLog.getLogsForTag(ExampleActivity.TAG).forEach { println(it.msg) }
        check(loads().size == 8) { "not every format answered" }
    }

    private fun loads() = ShadowLog.getLogsForTag(ExampleActivity.TAG).filter { "onAdLoad" in it.msg }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (!done() && System.currentTimeMillis() < end)
    }
}
