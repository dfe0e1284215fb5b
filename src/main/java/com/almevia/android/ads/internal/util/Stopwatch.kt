package com.almevia.android.ads.internal.util

/**
 * Stopwatch measures the elapsed time between its start and stop.
 *
 * ```
 *  var activePlayState = true
 *
 *  val stopwatch = Stopwatch()
 *
 *  fun onTick() {
 *      if (activePlayState == true) {
 *          stopwatch.start()
 *      } else {
 *          stopwatch.stop()
 *      }
 *  }
 *
 *  fun timeToReport(): Long {
 *      return stopwatch.elapsedMills()
 *  }
 * ```
 *
 * */
internal class Stopwatch {

    /**
     * Holds completed intervals only. A running interval is added on stop.
     */
    private var elapsedMills: Long = 0L
    private var startTick: Long = 0L
    var isRunning = false
        private set

    /**
     * Calling start while running keeps the original start tick.
     */
    fun start() {
        if (isRunning) return

        isRunning = true
        startTick = tick()
    }

    fun stop() {
        if (!isRunning) return

        isRunning = false
        elapsedMills += tick() - startTick
    }

    /**
     * A running interval is dropped, not added.
     */
    fun reset() {
        elapsedMills = 0L
        isRunning = false
    }

    /**
     * For example, 300 ms stopped plus a run started 200 ms ago gives 500.
     */
    fun elapsedMills(): Long {
        return elapsedMills + if (isRunning) tick() - startTick else 0L
    }

    private fun tick(): Long {
        return System.currentTimeMillis()
    }

}
