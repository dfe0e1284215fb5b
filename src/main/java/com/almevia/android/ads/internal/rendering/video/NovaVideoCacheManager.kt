/*
 * Holds one process-wide media3 SimpleCache for ad video, kept in a folder under the external
 * cache dir, or the internal one when that is absent, and capped at 100 MiB with
 * least-recently-used eviction. getSimpleCache builds it lazily with double-checked locking on
 * this object. release clears the field under the same lock and frees the old cache on an IO
 * coroutine, so a later getSimpleCache builds a new instance.
 */
package com.almevia.android.ads.internal.rendering.video

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NovaVideoCacheManager {

    private const val DIR_NAME = "nova-sdk-video"
    private const val MAX_BYTES = 100 * 1024 * 1024L  // 100 MiB

    /**
     * Volatile so the unlocked first read sees an instance published by another thread.
     */
    @Volatile
    private var mSimpleCache: SimpleCache? = null

    @OptIn(UnstableApi::class)
    fun getSimpleCache(context: Context): SimpleCache? {
        return mSimpleCache ?: synchronized(this) {
            mSimpleCache ?: try {
                SimpleCache(
                    getCacheDirectory(context),
                    LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    StandaloneDatabaseProvider(context)
                ).also { mSimpleCache = it }
            } catch (e: IllegalStateException) {
                // On this failure the field stays null, so the next call tries again; callers must
                // cope with null.
                null
            }
        }
    }

    private fun getCacheDirectory(context: Context): File {
        val dir = File(context.externalCacheDir ?: context.cacheDir, DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    @OptIn(UnstableApi::class)
    fun release() {
        synchronized(this) {
            mSimpleCache?.let { cache ->
                mSimpleCache = null
                // Release runs off the calling thread, and any error is only printed.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        cache.release()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
