/*
 * Tracks weakly held ad sessions, newest first, from fill until three seconds after impression, to
 * report recent ads. Filling adds, impressions schedule removal, and getRecords prunes collected
 * entries first.
 */
package com.almevia.android.ads.internal.domain

import java.lang.ref.WeakReference
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object DedupeRecorder {
    private val records = LinkedList<WeakReference<AdSession>>()

    @Synchronized
    private fun findRecord(adSession: AdSession): WeakReference<AdSession>? {
        // Matches by the session's equals; entries whose session was collected never match.
        return records.firstOrNull { it.get() == adSession }
    }

    @Synchronized
    private fun addRecord(record: WeakReference<AdSession>) {
        records.addFirst(record)
    }

    @Synchronized
    private fun removeRecord(record: WeakReference<AdSession>) {
        records.remove(record)
    }

    fun onAdFilled(adSession: AdSession) {
        // A session filled twice keeps its single record.
        findRecord(adSession) ?: addRecord(WeakReference(adSession))
    }

    fun onAdImpression(adSession: AdSession) {
        // A session never filled has no record, so nothing is scheduled.
        findRecord(adSession)?.let { record ->
            // the record is dropped 3 seconds after the impression
            CoroutineScope(Dispatchers.Main).launch {
                delay(3000)
                removeRecord(record)
            }
        }
    }

    @Synchronized
    fun getRecords(adUnitId: String, n: Int = 3): List<AdRecord> {
        records.removeAll { it.get() == null }
        return records
            .mapNotNull { it.get() }
            .map { AdRecord(it.adUnitId, it.ad.adId, it.ad.adSetId) }
            .sortedBy { if (it.adUnitId == adUnitId) 0 else 1 }
            .take(n)
    }

    fun getRecordsToString(adUnitId: String, n: Int = 3): String {
        return getRecords(adUnitId, n)
            .joinToString(";") { "${it.adUnitId},${it.adId},${it.adSetId}" }
    }
}
