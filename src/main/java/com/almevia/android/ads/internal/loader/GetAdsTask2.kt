/*
 * Loads a list of ads for one placement and ad unit and reports the outcome through a Callback.
 * getAds takes the raw JSON from the request's ad string, a test-mode response, or a server call
 * whose URL comes from buildHttpUrl and which fetch performs; parseResponse then turns that JSON
 * into domain ads. Loading and parsing run on the IO dispatcher, while the callback is invoked
 * from a coroutine launched on the main dispatcher. Exceptions thrown while loading or parsing are
 * delivered to onFailure instead of onSuccess.
 */
package com.almevia.android.ads.internal.loader

import android.content.Context
import com.almevia.android.ads.AdError
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.internal.AdErrorPool
import com.almevia.android.ads.internal.NovaInternal
import com.almevia.android.ads.internal.data.entity.HttpResponse
import com.almevia.android.ads.internal.data.mapper.AbConfigJsonMapper
import com.almevia.android.ads.internal.data.mapper.AdEntityDataMapper
import com.almevia.android.ads.internal.data.mapper.AdEntityJsonMapper
import com.almevia.android.ads.internal.domain.Ad
import com.almevia.android.ads.internal.domain.DedupeRecorder
import com.almevia.android.ads.internal.util.Callback
import com.almevia.android.ads.internal.util.DeviceInfo
import com.almevia.android.ads.internal.util.OkHttpHolder
import com.almevia.android.ads.internal.util.TestModeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

internal class GetAdsTask2(private val context: Context,
                           private val placement: String,
                           private val adUnitId: String,
                           private val adRequest: AdRequest,
                           private val maxNumberOfAds: Int) {
    /**
     * Built once per instance, so the server address is read when the task is constructed, not on
     * each getAds call.
     */
    private val baseUrl = "${NovaInternal.apiServer}/ads"

    fun getAds(callback: Callback<List<Ad>>) {
        // A new scope is created for every call, and collect runs on the main dispatcher, so
        // onSuccess and onFailure are called there.
        CoroutineScope(Dispatchers.Main).launch {
            flow {
                // from ad string
                var response: String? = adRequest.adString
                // test mode data
                if (response == null || response.isEmpty()) {
                    // This is reached only when the ad string is null or empty; a non-empty ad
                    // string is parsed as is, and the network is skipped.
                    response = if (adRequest.testMode) {
                        TestModeUtils.getTestResponse(context, placement)
                    } else {
                        // fetch from server
                        fetch(buildHttpUrl())
                    }
                }
                emit(response)
            }
                .map {
                    // A null response, such as a server reply with no body, raises a
                    // NullPointerException here, and catch passes it to onFailure.
                    parseResponse(it!!)
                }
                .flowOn(Dispatchers.IO)
                .catch { e ->
                    callback.onFailure(e)
                }
                .collect { ads ->
                    callback.onSuccess(ads)
                }
        }
    }

    /**
     * Blocks until the call finishes, so it must run off the main thread, as it does under
     * flowOn(IO). The HTTP status is not checked, so an error page's body is returned like any
     * other. use closes the response even when reading fails.
     */
    fun fetch(url: HttpUrl): String? {
        val request: Request = Request.Builder()
                .url(url)
                .header("User-Agent", OkHttpHolder.getHttpAgent())
                .build()
        OkHttpHolder.getOkHttpClient().newCall(request).execute().use {
            return it.body?.string()
        }
    }

    private fun buildHttpUrl(): HttpUrl {
        // OkHttp percent-encodes each value, so raw request fields can be passed directly.
        val httpUrl = baseUrl.toHttpUrl().newBuilder()
                .addQueryParameter(ApiParamKey.FORMAT, placement)
                .addQueryParameter(ApiParamKey.AD_UNIT, adUnitId)
                .addQueryParameter(ApiParamKey.REQ_ID, adRequest.id)
                .addQueryParameter(ApiParamKey.USER_ID, adRequest.userId)
                .addQueryParameter(ApiParamKey.PROFILE_ID, adRequest.profileId)
                .addQueryParameter(ApiParamKey.SESSION_ID, adRequest.sessionId)
                .addQueryParameter(ApiParamKey.TS, System.currentTimeMillis().toString())
        // Each optional request field becomes a parameter only when it is non-null.
        adRequest.deviceId?.let { httpUrl.addQueryParameter(ApiParamKey.DEVICE_ID, it) }
        adRequest.weather?.let { httpUrl.addQueryParameter(ApiParamKey.WEATHER, it) }
        adRequest.address?.postalCode?.let { httpUrl.addQueryParameter(ApiParamKey.POSTAL_CODE, it) }
        adRequest.address?.locality?.let { httpUrl.addQueryParameter(ApiParamKey.CITY, it) }
        adRequest.address?.adminArea?.let { httpUrl.addQueryParameter(ApiParamKey.STATE, it) }
        adRequest.address?.locale?.let { locale -> httpUrl.addQueryParameter(ApiParamKey.LANGUAGE, locale.language) }
        adRequest.location?.let { loc ->
            httpUrl.addQueryParameter(ApiParamKey.LATITUDE, loc.latitude.toString())
            httpUrl.addQueryParameter(ApiParamKey.LONGITUDE, loc.longitude.toString())
        }
        adRequest.adSize?.let { size ->
            httpUrl.addQueryParameter(ApiParamKey.WIDTH, size.width.toString())
            httpUrl.addQueryParameter(ApiParamKey.HEIGHT, size.height.toString())
        }
        adRequest.usPrivacy?.let { httpUrl.addQueryParameter(ApiParamKey.US_PRIVACY, it) }
        // Each extra is sent with an "x_" prefix and its value as a string, so a key "genre" with
        // the value 5 becomes x_genre=5.
        adRequest.extras.forEach { (k, v) ->
            httpUrl.addQueryParameter("x_$k", "$v")
        }
        // Sends dedupe records already kept for this ad unit, together with the requested ad
        // count.
        httpUrl.addQueryParameter(ApiParamKey.DEDUPE_INFO, DedupeRecorder.getRecordsToString(adUnitId, 3))
        httpUrl.addQueryParameter(ApiParamKey.NUM_ADS, maxNumberOfAds.toString())

        val deviceInfo = DeviceInfo(context)
        httpUrl.addQueryParameter(ApiParamKey.MAKE, deviceInfo.manufacturer)
        httpUrl.addQueryParameter(ApiParamKey.BRAND, deviceInfo.brand)
        httpUrl.addQueryParameter(ApiParamKey.MODEL, deviceInfo.model)
        httpUrl.addQueryParameter(ApiParamKey.OS, deviceInfo.osName)
        httpUrl.addQueryParameter(ApiParamKey.OSV, deviceInfo.osVersion)
        httpUrl.addQueryParameter(ApiParamKey.CARRIER, deviceInfo.carrier)
        httpUrl.addQueryParameter(ApiParamKey.LANG, deviceInfo.language)
        httpUrl.addQueryParameter(ApiParamKey.CT, deviceInfo.connectionType)
        httpUrl.addQueryParameter(ApiParamKey.AAID, deviceInfo.advertisingId)
        // The limit-ad-tracking flag is sent as "1" or "0", not as true or false.
        httpUrl.addQueryParameter(ApiParamKey.LMT, if (deviceInfo.limitAdTrackingEnabled) "1" else "0")
        httpUrl.addQueryParameter(ApiParamKey.BUNDLE, context.packageName)
        httpUrl.addQueryParameter(ApiParamKey.CV, deviceInfo.appVersion)

        return httpUrl.build()
    }

    private fun parseResponse(response: String): List<Ad> {
        try {
            val json = JSONObject(response)
            // A missing or non-integer code reads as -1.
            val code = json.optInt("code", -1)
            if (code != HttpResponse.REP_OK) {
                val reason = json.optString("reason")
                // AdError is not a JSONException, so the server's code and reason pass through the
                // catch below unchanged.
                throw AdError(code, reason)
            }
            // abConfig is optional; when it is present, the same mapped object is attached to
            // every ad entry below.
            val abConfig = json.optJSONObject("abConfig")?.run {
                AbConfigJsonMapper.map(this)
            }
            // A missing "ad" array throws a JSONException, which is reported as a general fill
            // error.
            val ad = json.getJSONArray("ad")
            val mappedAdDtoList = AdEntityJsonMapper.map(ad)
            for (mappedAdDto in mappedAdDtoList) {
                mappedAdDto.abConfig = abConfig
            }
            // Mapping can end with no ads even when the array is present, and that case is
            // reported as no fill, not as success.
            return AdEntityDataMapper.map(mappedAdDtoList).also {
                if (it.isEmpty()) {
                    throw AdErrorPool.NO_AD_FILLED.toAdError()
                }
            }
        } catch (e: JSONException) {
            // Only JSON failures are wrapped here, with the original exception kept, so a non-JSON
            // body such as an HTML page becomes GENERAL_FILL_ERROR.
            throw AdErrorPool.GENERAL_FILL_ERROR.toAdError(e)
        }
    }
}
