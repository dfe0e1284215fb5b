/*
 * Gathers device facts for later reporting. Build fields are read once at construction, while app
 * version, carrier, connection type, country, language and the advertising identifier are looked
 * up through the companion helpers on first access and then cached for the life of the instance.
 * The helpers query system services, the package manager, Locale and secure settings. Most of them
 * catch their own failures and return null, false or "UNKNOWN" instead of throwing. Country is
 * resolved by falling back from a geocoded location to the telephony network and then to the
 * default locale.
 */
package com.almevia.android.ads.internal.util

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.UUID

internal class DeviceInfo(val context: Context) {

    val osName: String = "android"
    val osVersion: String? = Build.VERSION.RELEASE
    val brand: String? = Build.BRAND
    val manufacturer: String? = Build.MANUFACTURER
    val model: String? = Build.MODEL
    /**
     * Each lazy value is computed on the thread that first reads it and is never refreshed, so a
     * later network or locale change is not reflected in this instance.
     */
    val appVersion: String? by lazy { getAppVersionName(context) }
    val carrier: String? by lazy { getCarrier(context) }
    val connectionType: String by lazy { getConnectionType(context) }
    val country: String? by lazy { getCountry(context) }
    val language: String? by lazy { getLanguage() }
    /**
     * One lookup fills both advertisingId and limitAdTrackingEnabled, so reading either one pays
     * for the lookup once. The first read runs the lookup on the calling thread.
     */
    private val advertisingInfo by lazy { getAdvertisingInfo(context) }
    val advertisingId get() = advertisingInfo.first
    val limitAdTrackingEnabled get() = advertisingInfo.second

    companion object {

        fun generateUUID(): String {
            return UUID.randomUUID().toString()
        }

        fun getMostRecentLocation(context: Context): Location? {
            return null
        }

        fun getAppVersionName(context: Context): String? {
            return try {
                // Any failure, such as the package not being found, is turned into null by the
                // catch below.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
        }

        private fun getCarrier(context: Context): String? {
            return try {
                val telephonyManager: TelephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                return telephonyManager.networkOperatorName
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns a short label: "WIFI", "ETH", "4G" for WiMAX, or "<n>G" for mobile types, where
         * the generation comes from the network subtype. For example, a mobile network with
         * subtype LTE gives "4G", and an unlisted subtype gives "0G".
         */
        private fun getConnectionType(context: Context): String {
            try {
                val cm =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetworkInfo

                // A missing, unavailable or disconnected network is reported as "UNKNOWN" before
                // its type is inspected.
                if (activeNetwork == null || !activeNetwork.isAvailable || !activeNetwork.isConnected) {
                    return "UNKNOWN"
                }

                return when (activeNetwork.type) {
                    ConnectivityManager.TYPE_MOBILE,
                    ConnectivityManager.TYPE_MOBILE_DUN,
                    ConnectivityManager.TYPE_MOBILE_HIPRI,
                    ConnectivityManager.TYPE_MOBILE_MMS,
                    ConnectivityManager.TYPE_MOBILE_SUPL -> "${getMobileNetworkGeneration(activeNetwork.subtype)}G"

                    ConnectivityManager.TYPE_WIMAX -> "4G"
                    ConnectivityManager.TYPE_WIFI -> "WIFI"
                    ConnectivityManager.TYPE_ETHERNET -> "ETH"
                    else -> "UNKNOWN"
                }
            } catch (e: Exception) {
                return "UNKNOWN"
            }
        }

        /**
         * Maps a TelephonyManager network type to a generation number (2 through 5). Any type not
         * listed falls to 0.
         */
        private fun getMobileNetworkGeneration(networkType: Int): Int {
            return when (networkType) {
                TelephonyManager.NETWORK_TYPE_GPRS -> 2
                TelephonyManager.NETWORK_TYPE_EDGE -> 2
                TelephonyManager.NETWORK_TYPE_UMTS -> 3
                TelephonyManager.NETWORK_TYPE_CDMA -> 2
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> 3
                TelephonyManager.NETWORK_TYPE_EVDO_A -> 3
                TelephonyManager.NETWORK_TYPE_1xRTT -> 2
                TelephonyManager.NETWORK_TYPE_HSDPA -> 3
                TelephonyManager.NETWORK_TYPE_HSUPA -> 3
                TelephonyManager.NETWORK_TYPE_HSPA -> 3
                TelephonyManager.NETWORK_TYPE_IDEN -> 2
                TelephonyManager.NETWORK_TYPE_EVDO_B -> 3
                TelephonyManager.NETWORK_TYPE_LTE -> 4
                TelephonyManager.NETWORK_TYPE_EHRPD -> 3
                TelephonyManager.NETWORK_TYPE_HSPAP -> 3
                TelephonyManager.NETWORK_TYPE_GSM -> 2
                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 3
                TelephonyManager.NETWORK_TYPE_IWLAN -> 4
                TelephonyManager.NETWORK_TYPE_NR -> 5
                else -> 0
            }
        }

        @Suppress("DEPRECATION")
        private fun getCountry(context: Context): String? {
            // Fallback order: geocoded location first, then the network operator's country, then
            // the default locale's country. An empty string counts as missing at each step.
            var country = getCountryFromLocation(context)

            if (!country.isNullOrEmpty()) {
                return country
            }

            country = getCountryFromNetwork(context)

            if (!country.isNullOrEmpty()) {
                return country
            }

            return Locale.getDefault().country
        }

        private fun getCountryFromLocation(context: Context): String? {
            val location = getMostRecentLocation(context)

            if (location != null) {
                try {
                    if (Geocoder.isPresent()) {
                        val gcd = Geocoder(context, Locale.ENGLISH)
                        // Asks for at most one address in English and returns the country code of
                        // the first non-null entry. The listed exceptions are swallowed, and
                        // control falls through to null.
                        gcd.getFromLocation(location.latitude, location.longitude, 1)?.forEach {
                            if (it != null) {
                                return it.countryCode
                            }
                        }
                    }
                } catch (e: IOException) {
                } catch (e: NullPointerException) {
                } catch (e: NoSuchMethodError) {
                } catch (e: IllegalArgumentException) {
                } catch (e: IllegalStateException) {
                }
            }

            return null
        }

        private fun getCountryFromNetwork(context: Context): String? {
            try {
                val telephonyManager: TelephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                // CDMA phones are skipped. For other phones the ISO code is upper-cased, so "us"
                // becomes "US".
                if (telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                    telephonyManager.networkCountryIso
                        ?.let { return it.toUpperCase(Locale.US) }
                }
            } catch (e: Exception) {
            }

            return null
        }

        private fun getLanguage(): String? {
            return Locale.getDefault().language
        }

        private fun getAdvertisingInfo(context: Context): Pair<String?, Boolean> {
            // Devices whose manufacturer is exactly "Amazon" read the identifier from secure
            // settings. All other devices go through Google Play services by reflection.
            return if ("Amazon" == Build.MANUFACTURER) {
                getAmazonAdvertisingInfo(context)
            } else {
                getGoogleAdvertisingInfo(context)
            }
        }

        private fun getAmazonAdvertisingInfo(context: Context): Pair<String?, Boolean> {
            val cr = context.contentResolver
            // A missing setting defaults to 0, so tracking counts as limited only when the stored
            // value is exactly 1. Unlike the Google path, this path has no catch.
            val isLimitAdTrackingEnabled =
                Settings.Secure.getInt(cr, "limit_ad_tracking", 0) == 1
            val advertisingId = Settings.Secure.getString(cr, "advertising_id")
            return Pair(advertisingId, isLimitAdTrackingEnabled)
        }

        @Suppress("BlockingMethodInNonBlockingContext")
        private fun getGoogleAdvertisingInfo(context: Context): Pair<String?, Boolean> {
            var advertisingId: String? = null
            var isLimitAdTrackingEnabled = false
            // The lookup goes through reflection, so the code compiles and runs without the Play
            // services library. Any failure, including a missing class, a thrown call or a null id
            // failing the String cast, leaves the defaults: a null id and false.
            try {
                // first we check if the appropriate class is available

                val adInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")

                // it *is* available! We first get the *Info instance with getAdvertisingIdInfo()
                val getAdInfoMethod = adInfoClass.getMethod(
                    "getAdvertisingIdInfo",
                    Context::class.java
                )
                val adInfoObject = getAdInfoMethod.invoke(null, context)

                // then call the functions to get the info we want
                val isLimitAdTrackingEnabledMethod = adInfoObject.javaClass
                    .getMethod("isLimitAdTrackingEnabled")
                // A null result from isLimitAdTrackingEnabled is treated as false.
                isLimitAdTrackingEnabled =
                    isLimitAdTrackingEnabledMethod.invoke(adInfoObject) as Boolean? == true

                // just get the advertising ID
                val getAdIdMethod = adInfoObject.javaClass.getMethod("getId")
                advertisingId = getAdIdMethod.invoke(adInfoObject) as String
            } catch (e: ClassNotFoundException) {
                // If that failed, we probably do not have the google-play-services library installed
            } catch (e: InvocationTargetException) {
            } catch (retrievalFailedException: Exception    ) {
            }
            return Pair(advertisingId, isLimitAdTrackingEnabled)
        }

    }

}
