/*
 * Adds string helpers that keep text from wrapping at spaces, append URL query parameters, parse
 * color strings and pick an image type from the file extension. Each function works on its own,
 * with no shared state.
 */
package cloud.ixmerio.sdk.common.extension

import android.graphics.Color
import android.net.Uri

fun String.wordBreak(): String {
    // Swapping spaces for no-break spaces stops text wrapping at those spaces.
    return replace(" ", "\u00A0")
}

fun String?.appendQueryParameters(queries: Map<String, String>): String? {
    return this?.let { url ->
        val uri = Uri.parse(url)
        val uriBuilder = uri.buildUpon()
        // Each pair is appended, so existing or repeated keys are kept, not replaced.
        queries.map { (key, value) -> uriBuilder.appendQueryParameter(key, value) }
        uriBuilder.toString()
    }
}

fun String?.toColorIntOrNull(): Int? {
    this?:return null
    return runCatching {
        when{
            this.startsWith("#")-> Color.parseColor(this)
            // "0xFF00FF00" parses as a Long, then toInt keeps its 32 ARGB bits.
            this.startsWith("0x")-> this.substring(2).toLong(16).toInt()
            else-> Color.parseColor("#${this}")
        }
    }.getOrNull()
}

fun String.parseColorSafely(): Int {
    return try {
        NamedColor.fromString(this)?.color ?: Color.parseColor(this)
    } catch (e: Exception) {
        Color.TRANSPARENT
    }
}

fun String.getImageType(): ImageType {
    return when {
        this.endsWith(".svg", ignoreCase = true) -> ImageType.SVG
        this.endsWith(".png", ignoreCase = true) -> ImageType.PNG
        this.endsWith(".jpg", ignoreCase = true) || this.endsWith(".jpeg", ignoreCase = true) -> ImageType.JPEG
        this.endsWith(".webp", ignoreCase = true) -> ImageType.WEBP
        else -> ImageType.UNKNOWN
    }
}
