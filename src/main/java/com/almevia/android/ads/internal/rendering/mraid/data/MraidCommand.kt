package com.almevia.android.ads.internal.rendering.mraid.data

/**
 * Each url or uri is null when the param is missing or not a string; Unknown keeps the raw action
 * text.
 */
internal sealed class MraidCommand {
    data class Open(val url: String?) : MraidCommand()
    object Close : MraidCommand()
    object Unload : MraidCommand()
    data class Expand(val url: String?) : MraidCommand()
    object Resize : MraidCommand()
    data class PlayVideo(val uri: String?) : MraidCommand()
    data class StorePicture(val uri: String?) : MraidCommand()
    data class CreateCalendarEvent(val params: Map<String, Any?>?) : MraidCommand()
    data class Unknown(val action: String, val params: Map<String, Any?>?) : MraidCommand()
}
