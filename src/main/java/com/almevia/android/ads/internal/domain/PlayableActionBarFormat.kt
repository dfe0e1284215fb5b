/*
 * Declares BOTTOM as the only playable action bar format constant.
 */
package com.almevia.android.ads.internal.domain

enum class PlayableActionBarFormat {
    BOTTOM
}
