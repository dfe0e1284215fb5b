/*
 * Two campaign objective values: APP_CONVERSION and OTHER.
 */
package com.almevia.android.ads.internal.domain

enum class CampaignObjective {
    APP_CONVERSION, OTHER
}
