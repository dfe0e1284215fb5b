/*
 * Defines two click area modes, MEDIA and ALL, with no attached logic.
 */
package com.almevia.android.ads.internal.domain

enum class PlayableClickAreaMode {
    MEDIA,
    ALL
}
