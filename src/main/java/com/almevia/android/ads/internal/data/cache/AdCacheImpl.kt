/*
 * Caches ads on disk, one subdirectory per ad unit id, with each ad's raw JSON in a file named by
 * its list index. putAds replaces a unit's whole subdirectory, and getAds reads the files in
 * numeric order and parses them through the two mappers. getAds deletes each file it inspects,
 * except ads whose start time has not yet passed, so each returned ad is handed out only once;
 * unparseable files are deleted too.
 */
package com.almevia.android.ads.internal.data.cache

import android.content.Context
import com.almevia.android.ads.internal.data.mapper.AdEntityDataMapper
import com.almevia.android.ads.internal.data.mapper.AdEntityJsonMapper
import com.almevia.android.ads.internal.domain.Ad
import java.io.File
import org.json.JSONObject

internal class AdCacheImpl(private val rootDir: File) : AdCache {

    constructor(context: Context, name: String) : this(File(context.cacheDir, name))

    private fun getCacheDir(adUnitId: String): File {
        return File(rootDir, adUnitId)
    }

    override fun getAds(adUnitId: String, maxNumberOfAds: Int): List<Ad> {
        val list = mutableListOf<Ad>()
        val cacheDir = getCacheDir(adUnitId)
        val cacheAdFiles = getCacheAdFiles(cacheDir)
        for (file in cacheAdFiles) {
            // After maxNumberOfAds ads are collected, the remaining files are skipped and left on
            // disk. With a limit of 2 and valid files 0 to 4, files 0 and 1 are returned and files
            // 2 to 4 stay.
            if (list.size < maxNumberOfAds) {
                try {
                    val ad = AdEntityDataMapper.map(AdEntityJsonMapper.map(JSONObject(file.readText())))
                    ad.localCachePath = file.path
                    val now = System.currentTimeMillis()
                    // Expired ads are dropped; ads not yet started stay cached.
                    when {
                        // An ad whose start time equals now is neither returned nor deleted, since
                        // both checks use strict comparison.
                        ad.expireTimeMillis < now -> file.delete()
                        ad.startTimeMillis < now -> {
                            list.add(ad)
                            file.delete()
                        }
                    }
                } catch (e: Exception) {
                    file.delete()
                }
            }
        }
        return list
    }

    override fun putAds(adUnitId: String, ads: List<Ad>) {
        val cacheDir = getCacheDir(adUnitId)
        // Clearing first means a shorter list leaves no stale higher-index files behind.
        deleteFileRecursive(cacheDir)
        cacheDir.mkdirs()
        ads.forEachIndexed { index, ad ->
            try {
                val cacheAdFile = File(cacheDir, index.toString())
                ad.localCachePath = cacheAdFile.path
                // A failed write is ignored, leaving a gap in the indices; getAds only opens names
                // that exist, so it skips the gap.
                cacheAdFile.writeText(ad.raw)
            } catch (e: Exception) {
            }
        }
    }

    override fun removeAds(adUnitId: String) {
        val cacheDir = getCacheDir(adUnitId)
        deleteFileRecursive(cacheDir)
    }

    private fun deleteFileRecursive(file: File) {
        // Children go first because File.delete fails on a non-empty directory.
        if (file.isDirectory) {
            file.listFiles()?.forEach {
                deleteFileRecursive(it)
            }
        }
        file.delete()
    }

    // Cached ad files are named by their index; returns them in numeric order.
    internal fun getCacheAdFiles(dir: File): List<File> {
        // A missing directory yields null, which becomes an empty list. Non-numeric names are
        // dropped, and sorting as integers puts "10" after "2", unlike string order.
        return dir.list().orEmpty()
                .mapNotNull { it.toIntOrNull() }
                .sorted()
                .map { File(dir, it.toString()) }
    }

}
