package com.almevia.android.ads.internal.data.mapper

/**
 * Mapper interface for mapping data from type S to type T.
 */
internal interface Mapper<S, T>  {
    fun map(source: S): T

    /**
     * Keeps the order and size of sources; empty input gives empty output.
     */
    fun map(sources: List<S>): List<T> {
        return sources.map { map(it) }
    }
}
