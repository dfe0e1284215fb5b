/*
 * Maps clickable ad parts to raw string values and looks them up by exact match.
 */
package com.almevia.android.ads.internal.domain

public enum class ClickableComponent(public val rawValue: String) {
    TITLE("title"),
    BODY("body"),
    MEDIA("media"),
    ADVERTISER_NAME("advertiser_name"),
    AD_TAG("ad_tag"),
    CTA("cta"),
    ICON("icon"),
    ALL("all");

    public companion object {
        public fun fromString(value: String): ClickableComponent? {
            // Case-sensitive, so "Title" returns null, as does any unknown value.
            return entries.find { it.rawValue == value }
        }
    }
}
