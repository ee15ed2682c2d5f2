// App-side helpers over the Mastodon client library's Attachment, written for this project from
// their callers (Java sees them as Mastodon4jExtensionKt.actualType/actualUrl).
package com.zenratia.util

import com.miderix.mastodon4j.api.entity.Attachment

private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "webm", "mov", "3gp")

private fun String.isAbsoluteHttpUrl(): Boolean = startsWith("http://") || startsWith("https://")

/** Lower-case file extension of a URL's path ("" when there is none). */
private fun extensionOf(url: String): String {
    val path = url.substringBefore('#').substringBefore('?')
    val name = path.substringAfterLast('/')
    return if (name.contains('.')) name.substringAfterLast('.').lowercase() else ""
}

/**
 * The attachment type the callers switch on: "image", "video" or "gifv". For "unknown" (remote
 * media the server did not fetch) or an empty type it is guessed from the file extension of the URL;
 * when that fails too the server's type is returned unchanged.
 */
fun Attachment.actualType(): String {
    val serverType = type ?: ""
    if (serverType == "image" || serverType == "video" || serverType == "gifv") {
        return serverType
    }
    val ext = extensionOf(actualUrl())
    return when (ext) {
        in IMAGE_EXTENSIONS -> "image"
        in VIDEO_EXTENSIONS -> "video"
        else -> serverType
    }
}

/**
 * The URL to open, view or save: the server's own copy (url) when it is an absolute http(s) URL
 * and the type is known, otherwise the original on the remote server (remoteUrl), then whatever
 * url or previewUrl holds.
 */
fun Attachment.actualUrl(): String {
    val local = url ?: ""
    val remote = remoteUrl ?: ""
    val unknown = (type ?: "").let { it.isEmpty() || it == "unknown" }
    return when {
        local.isAbsoluteHttpUrl() && !unknown -> local
        remote.isNotEmpty() -> remote
        local.isNotEmpty() -> local
        else -> previewUrl ?: ""
    }
}
