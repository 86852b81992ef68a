/*
 * Loads a close-button image with Coil from an SVG data URI or from a URL or path, then sets it on
 * closeButton wrapped by createShadowDrawable. The request runs on the IO dispatcher and the view
 * update on Main. A non-success result or any exception falls back to applyDefaultCloseButton.
 */
package cloud.ixmerio.sdk

import android.util.Base64
import coil.Coil
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioPreview.loadCloseButtonImage(
    forceSvgDecoder: Boolean,
    imageUrl: String,
    targetWidth: Int,
    targetHeight: Int,
    buttonConfig: IxmeRioPreviewData.CloseButtonConfig
) {
    try {
        val imageLoader = Coil.imageLoader(this.context)
        // SVG decoding is used when forced, for an SVG data URI, or for a .svg suffix in any
        // letter case, so "icon.SVG" matches.
        val isSvg = forceSvgDecoder ||
                imageUrl.startsWith("data:image/svg+xml") ||
                imageUrl.endsWith(".svg", ignoreCase = true)

        val request = if (imageUrl.startsWith("data:image/svg+xml")) {
            // Only the text after the first "base64," is decoded; without that marker,
            // substringAfter returns the whole URI.
            val base64 = imageUrl.substringAfter("base64,")
            val bytes = Base64.decode(base64, Base64.NO_WRAP)
            ImageRequest.Builder(this.context)
                .data(bytes)
                .size(targetWidth, targetHeight)
                .allowHardware(false)
                .decoderFactory(SvgDecoder.Factory())
                .build()
        } else {
            val builder = ImageRequest.Builder(this.context)
                .data(imageUrl)
                .size(targetWidth, targetHeight)
                .allowHardware(false)

            if (isSvg) {
                builder.decoderFactory(SvgDecoder.Factory())
            }

            builder.build()
        }

        // An ErrorResult carries no drawable, so it takes the default-button path below.
        val result = withContext(Dispatchers.IO) { imageLoader.execute(request) }
        val drawable = (result as? SuccessResult)?.drawable
        if (drawable != null) {
            withContext(Dispatchers.Main) {
                closeButton.setImageDrawable(createShadowDrawable(drawable, buttonConfig))
            }
        } else {
            applyDefaultCloseButton(buttonConfig)
        }
    } catch (_: Exception) {
        applyDefaultCloseButton(buttonConfig)
    }
}
