/*
 * Tracks, for each coverage threshold, the longest continuous stretch of time the reported percent
 * stayed at or above it. A start time of 0 means the percent is not currently at or above that
 * threshold, so updatedAt values must be positive.
 */
package com.almevia.android.ads.internal.util.viewability

class VisibleTimeCounter(vararg thresholds: Int) {
    private val thresholds = thresholds.asList()
    private val visibleTimes = LongArray(this.thresholds.size)
    private val startedTimes = LongArray(this.thresholds.size)

    fun reset() {
        visibleTimes.fill(0L)
        startedTimes.fill(0L)
    }

    /**
     * Example with threshold 50: percent 60 at 1000 starts the run, 60 at 1500 stores 500, and 30
     * at 1800 stores 800 and clears the start; the result is true only when some stored maximum
     * grew.
     */
    fun update(percent: Int, updatedAt: Long = System.currentTimeMillis()): Boolean {
        var hasChanged = false
        thresholds.forEachIndexed { index, threshold ->
            if (percent < threshold) {
                if (startedTimes[index] > 0) {
                    hasChanged = hasChanged or compareAndSetMaxValue(
                        visibleTimes,
                        index,
                        updatedAt - startedTimes[index]
                    )
                    startedTimes[index] = 0
                }
            } else {
                if (startedTimes[index] > 0) {
                    hasChanged = hasChanged or compareAndSetMaxValue(
                        visibleTimes,
                        index,
                        updatedAt - startedTimes[index]
                    )
                } else {
                    startedTimes[index] = updatedAt
                }
            }
        }
        return hasChanged
    }

    fun getVisibleTime(threshold: Int): Long {
        // A threshold not given to the constructor yields 0.
        val index = thresholds.indexOf(threshold)
        return if (index >= 0) visibleTimes[index] else 0L
    }

    private fun compareAndSetMaxValue(array: LongArray, index: Int, newValue: Long): Boolean {
        return if (index in array.indices && newValue > array[index]) {
            array[index] = newValue
            true
        } else {
            false
        }
    }
}
