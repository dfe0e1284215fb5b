package com.almevia.android.ads.internal.loader

import android.content.Context
import com.almevia.android.ads.AdError
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.internal.AdErrorPool
import com.almevia.android.ads.internal.NovaInternal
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
    private val baseUrl = "${NovaInternal.apiServer}/ads"

    fun getAds(callback: Callback<List<Ad>>) {
        // Callbacks run on the main thread: flowOn(Dispatchers.IO) moves only the flow builder and
        // map upstream of it to IO, while catch and collect stay on Main.
        CoroutineScope(Dispatchers.Main).launch {
            flow {
                // from ad string
                var response: String? = adRequest.adString
                // test mode data
                if (response == null || response.isEmpty()) {
                    // An empty adString counts as absent. In test mode no network request is made.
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
                    // A null body from fetch throws NullPointerException here, which catch passes
                    // to onFailure like any other error.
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

    fun fetch(url: HttpUrl): String? {
        val request: Request = Request.Builder()
                .url(url)
                .header("User-Agent", OkHttpHolder.getHttpAgent())
                .build()
        // execute() blocks, so this must run off the main thread. use closes the response after
        // the body has been read into a String.
        OkHttpHolder.getOkHttpClient().newCall(request).execute().use {
            return it.body?.string()
        }
    }

    private fun buildHttpUrl(): HttpUrl {
        val httpUrl = baseUrl.toHttpUrl().newBuilder()
                .addQueryParameter("format", placement)
                .addQueryParameter("ad_unit", adUnitId)
                .addQueryParameter("req_id", adRequest.id)
                .addQueryParameter("user_id", adRequest.userId)
                .addQueryParameter("profile_id", adRequest.profileId)
                .addQueryParameter("session_id", adRequest.sessionId)
                .addQueryParameter("ts", System.currentTimeMillis().toString())
        adRequest.deviceId?.let { httpUrl.addQueryParameter("device_id", it) }
        adRequest.weather?.let { httpUrl.addQueryParameter("weather", it) }
        adRequest.address?.postalCode?.let { httpUrl.addQueryParameter("postal_code", it) }
        adRequest.address?.locality?.let { httpUrl.addQueryParameter("city", it) }
        adRequest.address?.adminArea?.let { httpUrl.addQueryParameter("state", it) }
        adRequest.address?.locale?.let { locale -> httpUrl.addQueryParameter("language", locale.language) }
        adRequest.location?.let { loc ->
            httpUrl.addQueryParameter("latitude", loc.latitude.toString())
            httpUrl.addQueryParameter("longitude", loc.longitude.toString())
        }
        adRequest.adSize?.let { size ->
            httpUrl.addQueryParameter("width", size.width.toString())
            httpUrl.addQueryParameter("height", size.height.toString())
        }
        adRequest.usPrivacy?.let { httpUrl.addQueryParameter("us_privacy", it) }
        // Extras get an "x_" prefix, so they are sent under distinct names from the fixed
        // parameters. For example, "foo" to 5 is sent as x_foo=5, and values go through string
        // templates, so null becomes "null".
        adRequest.extras.forEach { (k, v) ->
            httpUrl.addQueryParameter("x_$k", "$v")
        }
        httpUrl.addQueryParameter("dedupe_info", DedupeRecorder.getRecordsToString(adUnitId, 3))
        httpUrl.addQueryParameter("num_ads", maxNumberOfAds.toString())

        val deviceInfo = DeviceInfo(context)
        httpUrl.addQueryParameter("make", deviceInfo.manufacturer)
        httpUrl.addQueryParameter("brand", deviceInfo.brand)
        httpUrl.addQueryParameter("model", deviceInfo.model)
        httpUrl.addQueryParameter("os", deviceInfo.osName)
        httpUrl.addQueryParameter("osv", deviceInfo.osVersion)
        httpUrl.addQueryParameter("carrier", deviceInfo.carrier)
        httpUrl.addQueryParameter("lang", deviceInfo.language)
        httpUrl.addQueryParameter("ct", deviceInfo.connectionType)
        httpUrl.addQueryParameter("aaid", deviceInfo.advertisingId)
        // The boolean is sent as "1" or "0".
        httpUrl.addQueryParameter("lmt", if (deviceInfo.limitAdTrackingEnabled) "1" else "0")
        httpUrl.addQueryParameter("bundle", context.packageName)
        httpUrl.addQueryParameter("cv", deviceInfo.appVersion)

        return httpUrl.build()
    }

    private fun parseResponse(response: String): List<Ad> {
        try {
            val json = JSONObject(response)
            // A missing "code" becomes -1, so a response without it is treated as an error, not as
            // success.
            val code = json.optInt("code", -1)
            if (code != 0) {
                val reason = json.optString("reason")
                throw AdError(code, reason)
            }
            // abConfig is null when absent, and the same instance is attached to every ad.
            val abConfig = json.optJSONObject("abConfig")?.run {
                AbConfigJsonMapper.map(this)
            }
            // getJSONArray throws JSONException when "ad" is missing, which becomes
            // GENERAL_FILL_ERROR below.
            val ad = json.getJSONArray("ad")
            val mappedAdDtoList = AdEntityJsonMapper.map(ad)
            for (mappedAdDto in mappedAdDtoList) {
                mappedAdDto.abConfig = abConfig
            }
            // A well-formed response that maps to zero ads still fails, with NO_AD_FILLED.
            return AdEntityDataMapper.map(mappedAdDtoList).also {
                if (it.isEmpty()) {
                    throw AdErrorPool.NO_AD_FILLED.toAdError()
                }
            }
        } catch (e: JSONException) {
            throw AdErrorPool.GENERAL_FILL_ERROR.toAdError(e)
        }
    }
}
