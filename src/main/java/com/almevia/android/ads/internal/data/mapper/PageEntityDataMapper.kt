/*
 * Converts an HTML page entity into the domain HtmlPage. It copies each field in order and turns
 * the free-form theme string into a Theme value.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.HtmlPageItemEntity
import com.almevia.android.ads.internal.domain.HtmlPage
import com.almevia.android.ads.internal.domain.Theme

internal object PageEntityDataMapper : Mapper<HtmlPageItemEntity, HtmlPage> {

    override fun map(source: HtmlPageItemEntity) =
        HtmlPage(
            source.url,
            source.html,
            source.skipDelay,
            source.skipCountdown,
            source.useClickUrl,
            source.useCustomClose,
            source.theme.uppercase().let {
                // Uppercasing makes the match case-insensitive, so "dark" gives DARK; an empty or
                // unknown string falls back to AUTO.
                when (it) {
                    "LIGHT" -> Theme.LIGHT
                    "DARK" -> Theme.DARK
                    else -> Theme.AUTO
                }
            }
        )
}
