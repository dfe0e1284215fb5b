package com.almevia.android.ads.internal.domain

/**
 * Base of the addons a creative may carry, e.g. [DisplayCardAddon].
 */
abstract class Addon
