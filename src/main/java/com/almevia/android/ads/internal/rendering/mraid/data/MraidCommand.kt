/*
 * Turns a parsed MraidMessage into a typed command by its action string, and maps each command
 * back to that string. Known actions pick a variant and copy the "url" or "uri" param only when it
 * is a String, otherwise null. Any other action becomes Unknown, which keeps the raw action and
 * params. requiresGesture is true for six of the nine variants; Close, Unload and Unknown return
 * false.
 */
package com.almevia.android.ads.internal.rendering.mraid.data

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

/**
 * A non-String value gives a null field. For example, action "open" with params {url: 5} yields
 * Open(null), and "resize" drops its params entirely.
 */
internal fun MraidMessage.toCommand(): MraidCommand =
    when (action) {
        "open" -> MraidCommand.Open(params?.get("url") as? String)
        "close" -> MraidCommand.Close
        "unload" -> MraidCommand.Unload
        "expand" -> MraidCommand.Expand(params?.get("url") as? String)
        "resize" -> MraidCommand.Resize
        "playVideo" -> MraidCommand.PlayVideo(params?.get("uri") as? String)
        "storePicture" -> MraidCommand.StorePicture(params?.get("uri") as? String)
        "createCalendarEvent" -> MraidCommand.CreateCalendarEvent(params)
        else -> MraidCommand.Unknown(action, params)
    }

/**
 * In the Unknown branch, action resolves to Unknown's own property through the smart cast, because
 * a member wins over this extension. So Unknown("foo", null) returns "foo".
 */
internal val MraidCommand.action: String
    get() =
        when (this) {
            is MraidCommand.Open -> "open"
            is MraidCommand.Close -> "close"
            is MraidCommand.Unload -> "unload"
            is MraidCommand.Expand -> "expand"
            is MraidCommand.Resize -> "resize"
            is MraidCommand.PlayVideo -> "playVideo"
            is MraidCommand.StorePicture -> "storePicture"
            is MraidCommand.CreateCalendarEvent -> "createCalendarEvent"
            is MraidCommand.Unknown -> action
        }

internal val MraidCommand.requiresGesture: Boolean
    get() =
        this is MraidCommand.Open ||
                this is MraidCommand.Expand ||
                this is MraidCommand.Resize ||
                this is MraidCommand.PlayVideo ||
                this is MraidCommand.StorePicture ||
                this is MraidCommand.CreateCalendarEvent
