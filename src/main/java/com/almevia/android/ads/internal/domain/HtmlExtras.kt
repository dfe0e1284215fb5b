/*
 * Optional HTML ad attributes (template, media type, aspect, orientation), all null by default.
 */
package com.almevia.android.ads.internal.domain

data class HtmlExtras(
    val templateId: String? = null,
    val mediaType: String? = null,
    val mediaAspect: String? = null,
    val deviceOrientation: String? = null
)
