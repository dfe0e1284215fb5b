/*
 * Lists three tap-to-try formats; the enum carries no data or behavior.
 */
package com.almevia.android.ads.internal.domain

enum class PlayableTapToTryFormat {
    ANIM,
    GAMEPAD,
    GAMEPAD_WITH_TEXT
}
