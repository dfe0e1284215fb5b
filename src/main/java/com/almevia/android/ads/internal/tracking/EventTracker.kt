/*
 * Builds a tracking URL for one ad event and sends it. The path is the API server's logAdEvent
 * endpoint. The query carries the event's identifiers and time plus device, OS, SDK and host-app
 * metadata. Optional groups (reason, offset, duration, the video, progress, viewability, click and
 * browser extras, and the free-form extras) are appended only when present or positive. Any
 * Exception thrown while building or sending is caught and dropped, so the caller never sees a
 * failure.
 */
package com.almevia.android.ads.internal.tracking

import android.os.Build
import com.almevia.android.ads.NovaSdk
import com.almevia.android.ads.internal.NovaInternal
import com.almevia.android.ads.internal.domain.TrackingEvent
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Singleton subclass of Tracker; the finished URL string is handed to the fire overload that takes
 * a String.
 */
internal object EventTracker: Tracker() {

    fun fire(event: TrackingEvent) {
        try {
            // toHttpUrl throws if the server string plus path is not a valid HTTP(S) URL; that
            // lands in the empty catch and the event is silently dropped.
            val builder = "${NovaInternal.apiServer}/logAdEvent"
                .toHttpUrl().newBuilder()
                .addQueryParameter("event_type", event.type)
                .addQueryParameter("action", event.action)
                .addQueryParameter("sdkv", NovaSdk.version)
                .addQueryParameter("os", NovaInternal.osName)
                .addQueryParameter("osv", NovaInternal.osVersion)
                .addQueryParameter("make", Build.MANUFACTURER)
                .addQueryParameter("model", Build.MODEL)
                .addQueryParameter("bundle", NovaInternal.context.packageName)
                .addQueryParameter("cv", NovaInternal.appVersion)
                .addQueryParameter("user_id", event.userId)
                .addQueryParameter("profile_id", event.profileId)
                .addQueryParameter("session_id", event.sessionId)
                .addQueryParameter("ad_unit_id", event.adUnitId)
                .addQueryParameter("encrypted_ad_token", event.encryptedAdToken)
                .addQueryParameter("event_time", event.time.toString())

            // The reason key is sent only for events that carry one.
            if (event.reason != null) {
                builder.addQueryParameter("reason", event.reason)
            }
            // Zero or negative offsets are treated as unset and omitted; for example offset 0 adds
            // nothing, while 1500 adds offset=1500.
            if (event.offset > 0) {
                builder.addQueryParameter("offset", event.offset.toString())
            }
            // Sent as duration_ms only when positive, by the same rule as offset.
            if (event.duration > 0) {
                builder.addQueryParameter("duration_ms", event.duration.toString())
            }

            // Each extras group is independent, so an event may contribute several groups at once.
            event.videoExtras?.let { v ->
                builder.addQueryParameter("is_play_automatically", v.isAutoPlay.toString())
                    .addQueryParameter("is_loop", v.isLoopPlay.toString())
                    .addQueryParameter("is_mute", v.isMutePlay.toString())
                    .addQueryParameter("is_video_clickable", v.isVideoClickable.toString())
                    .addQueryParameter("video_length", v.duration.toString())
                    .addQueryParameter("latency_ms", v.latency.toString())
            }

            event.videoProgressExtras?.let { v ->
                builder.addQueryParameter("video_length", v.duration.toString())
                    .addQueryParameter("position_ms", v.position.toString())
                    .addQueryParameter("loop_count", v.repeatCount.toString())
            }

            // Viewability values are already strings and go out under the short keys bs, mtos and
            // p.
            event.viewabilityExtras?.let { v ->
                builder.addQueryParameter("bs", v.viewportSize)
                    .addQueryParameter("mtos", v.timeOnScreenInMillis)
                    .addQueryParameter("p", v.creativePosition)
            }

            event.clickExtras?.let { v ->
                builder.addQueryParameter("click_area_name", v.clickAreaName)
            }

            // seq and status are omitted when zero or negative, but page_index and scroll_depth
            // are always sent whenever browser extras exist.
            event.browserExtras?.let { v ->
                if (v.seq > 0) {
                    builder.addQueryParameter("seq", v.seq.toString())
                }
                if (v.status > 0) {
                    builder.addQueryParameter("status", v.status.toString())
                }
                builder.addQueryParameter("page_index", v.pageIndex.toString())
                    .addQueryParameter("scroll_depth", v.scrollDepth.toString())
            }

            // Extras whose key starts with '_' are not sent; the rest go out prefixed with "x_"
            event.extras?.filterNot { it.key.startsWith('_') }?.forEach {
                // For example, an entry "slot" to 3 becomes x_slot=3, while "_debug" was dropped
                // by the filter above.
                builder.addQueryParameter("x_${it.key}", it.value.toString())
            }

            // Dispatches the fully encoded URL string, since OkHttp percent-encodes each added
            // value.
            fire(builder.toString())

        } catch (ex: Exception) {}
    }
}
