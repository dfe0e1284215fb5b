package com.almevia.android.ads.nativead

/**
 * Hears the playback of a native ad's video: its duration once known, then the position and
 * buffered position as it plays, all in milliseconds.
 */
interface MediaListener {
    fun onDurationUpdate(duration: Long)
    fun onProgressUpdate(position: Long, bufferedPosition: Long)
}
