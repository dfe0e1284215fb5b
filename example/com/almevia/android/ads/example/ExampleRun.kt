package com.almevia.android.ads.example

import android.os.Looper
import com.almevia.android.ads.AdActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Runs ExampleActivity under Robolectric as a device would: starts it, lets the loads finish,
 * opens the interstitial it shows, closes it with back, starts the app again (the app-open ad now
 * comes from the cache the first start refilled), and prints what the listeners received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        // A device shows the foreground activity's window and gives it focus; Robolectric does
        // neither by itself, and ads count impressions only on a visible window.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        val example = Robolectric.buildActivity(ExampleActivity::class.java).setup().windowFocusChanged(true).get()
        waitFor { loads().size == 4 }
        waitFor { impressions().size == 2 }

        shadowOf(example).nextStartedActivity?.let { intent ->
            val adActivity = Robolectric.buildActivity(AdActivity::class.java, intent).setup().windowFocusChanged(true).get()
            waitFor { impressions().size == 3 }
            adActivity.onBackPressedDispatcher.onBackPressed()
            waitFor { true }
        }

        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        waitFor { loads().size == 8 }

        ShadowLog.getLogsForTag(ExampleActivity.TAG).forEach { println(it.msg) }
        check(loads().size == 8) { "not every format answered" }
    }

    private fun loads() = ShadowLog.getLogsForTag(ExampleActivity.TAG).filter { "onAdLoad" in it.msg }

    private fun impressions() = ShadowLog.getLogsForTag(ExampleActivity.TAG).filter { "onAdImpressed" in it.msg }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do {
            // The looper's clock moves along, so delayed work such as viewability checks runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        } while (!done() && System.currentTimeMillis() < end)
    }
}
