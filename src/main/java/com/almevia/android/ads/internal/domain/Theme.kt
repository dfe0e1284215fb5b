/*
 * Defines three theme choices, LIGHT, DARK and AUTO, with no attached logic.
 */
package com.almevia.android.ads.internal.domain

enum class Theme {
    LIGHT,
    DARK,
    AUTO
}
