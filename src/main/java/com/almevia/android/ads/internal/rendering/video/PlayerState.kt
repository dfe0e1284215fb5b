package com.almevia.android.ads.internal.rendering.video

// 播放器状态快照
data class PlayerState(
    val position: Long,
    val volume: Float,
    val playWhenReady: Boolean
)
