/*
 * An immutable description of one ad request, created only through its Builder because the
 * constructor is private. The Builder gathers optional identifiers, size, location, weather and
 * privacy values. build then fills in defaults: a generated UUID when no id was given, and
 * RequestOptions.DEFAULT when no options were set. Extras are copied with toMap at build time, so
 * later Builder changes do not alter a request that is already built.
 */
package com.almevia.android.ads

import android.location.Address
import android.location.Location
import com.almevia.android.ads.internal.util.DeviceInfo

class AdRequest private constructor(
    val id: String,
    val adString: String?,
    val userId: String?,
    val profileId: String?,
    val sessionId: String?,
    val deviceId: String?,
    val adSize: AdSize?,
    val address: Address?,
    val location: Location?,
    val weather: String?,
    val testMode: Boolean,
    val usPrivacy: String?,
    val extras: Map<String, Any?>,
    val requestOptions: RequestOptions,
) {
    /**
     * The id is fixed when the Builder is constructed. Leaving it null defers the choice to build,
     * which asks DeviceInfo.generateUUID for an id on every call.
     */
    class Builder(
        val id: String? = null,
    ) {
        private var adString: String? = null
        private var userId: String? = null
        private var profileId: String? = null
        private var sessionId: String? = null
        private var deviceId: String? = null
        private var adSize: AdSize? = null
        private var address: Address? = null
        private var location: Location? = null
        private var weather: String? = null
        private var testMode: Boolean = false
        private var usPrivacy: String? = null
        private val extras: MutableMap<String, Any?> = mutableMapOf()
        private var requestOptions: RequestOptions? = null

        fun setAdString(adString: String?) = apply { this.adString = adString }

        fun setUserId(id: String?) = apply { this.userId = id }

        fun setProfileId(id: String?) = apply { this.profileId = id }

        fun setSessionId(id: String?) = apply { this.sessionId = id }

        fun setDeviceId(id: String?) = apply { this.deviceId = id }

        fun setAdSize(adSize: AdSize?) = apply { this.adSize = adSize }

        fun setAddress(address: Address?) = apply { this.address = address }

        fun setLocation(location: Location?) = apply { this.location = location }

        fun setWeather(weather: String?) = apply { this.weather = weather }

        fun setTestMode(testMode: Boolean) = apply { this.testMode = testMode }

        /**
         * Unlike the other setters, this one takes a non-null String, so usPrivacy cannot be reset
         * to null once set.
         */
        fun setUsPrivacy(usPrivacy: String) = apply { this.usPrivacy = usPrivacy }

        /**
         * Replaces all extras: the map is cleared first, so passing null or an empty map leaves no
         * extras at all.
         */
        fun setExtras(extras: Map<String, Any?>?) = apply {
            this.extras.clear()
            extras?.let { this.extras.putAll(it) }
        }

        /**
         * Merges into the existing extras: on a duplicate key the new value wins, and null adds
         * nothing.
         */
        fun addExtras(extras: Map<String, Any?>?) = apply {
            extras?.let { this.extras.putAll(it) }
        }

        fun addExtra(key: String, value: Any?) = apply {
            this.extras[key] = value
        }

        fun requestOptions(requestOptions: RequestOptions?) = apply {
            this.requestOptions = requestOptions
        }

        fun build(): AdRequest {
            return AdRequest(
                id ?: DeviceInfo.generateUUID(),
                adString,
                userId,
                profileId,
                sessionId,
                deviceId,
                adSize,
                address,
                location,
                weather,
                testMode,
                usPrivacy,
                extras.toMap(),
                requestOptions ?: RequestOptions.DEFAULT,
            )
        }
    }
}
