/*
 * Captures a still frame of the player for an in-app picture-in-picture transition, with both
 * sides capped at MAX_BITMAP_DIMENSION. It first copies the TextureView's current content. If the
 * surface is not a TextureView or that copy fails, it draws the player view itself onto a black
 * ARGB_8888 bitmap. Either path returns a new bitmap prepared for drawing, or null when nothing
 * could be captured.
 */
package cloud.ixmerio.sdk.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.TextureView
import android.view.View
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

/**
 * Upper bound in pixels for each side of a captured frame; larger frames are scaled down with
 * their aspect ratio kept.
 */
private const val MAX_BITMAP_DIMENSION = 720

internal fun IxmeRioExoPlayer.captureInAppPipTransitionFrame(): Bitmap? {
    val textureView = videoSurfaceView as? TextureView
    runCatching {
        textureView?.bitmap
            ?.let { textureBitmap ->
                try {
                    // A recycled or zero-sized bitmap cannot be scaled or copied, so this path
                    // ends with null.
                    textureBitmap.takeIf { !it.isRecycled && it.width > 0 && it.height > 0 }
                        ?.let {
                            val scale = if (textureBitmap.width > MAX_BITMAP_DIMENSION || textureBitmap.height > MAX_BITMAP_DIMENSION) {
                                // The smaller ratio keeps both sides within the bound. For
                                // example, 1920x1080 gives min(0.375, 0.667) = 0.375, which yields
                                // 720x405.
                                minOf(MAX_BITMAP_DIMENSION.toFloat() / textureBitmap.width, MAX_BITMAP_DIMENSION.toFloat() / textureBitmap.height)
                            } else {
                                1.0f
                            }
                            val scaledBitmap = if (scale < 1.0f) {
                                Bitmap.createScaledBitmap(
                                    textureBitmap,
                                    (textureBitmap.width * scale).toInt(),
                                    (textureBitmap.height * scale).toInt(),
                                    true
                                )
                            } else {
                                // Without scaling, an immutable copy is made in the source config.
                                // When the config is null, it falls back to createBitmap on the
                                // source.
                                textureBitmap.config?.let { textureBitmap.copy(it, false) } ?: Bitmap.createBitmap(textureBitmap)
                            }
                            scaledBitmap.prepareToDraw()
                            scaledBitmap
                        }
                } catch (e: Exception) {
                    null
                }
            }
    }.getOrNull()
        ?.takeIf { !it.isRecycled }
        ?.let { return it }

    // Fall back to drawing the view itself
    val width = this.width
    val height = this.height
    // A view that has not been laid out has no size to draw into, so there is nothing to capture.
    if (width <= 0 || height <= 0) return null

    return runCatching {
        // A hidden view returns null rather than an all-black frame.
        if (!this.isShown || this.visibility != View.VISIBLE) return@runCatching null

        val scale = if (width > MAX_BITMAP_DIMENSION || height > MAX_BITMAP_DIMENSION) {
            minOf(MAX_BITMAP_DIMENSION.toFloat() / width, MAX_BITMAP_DIMENSION.toFloat() / height)
        } else {
            1.0f
        }

        Bitmap.createBitmap(
            (width * scale).toInt(),
            (height * scale).toInt(),
            Bitmap.Config.ARGB_8888
        ).apply {
            Canvas(this).apply {
                drawColor(Color.BLACK)
                // The view is drawn with a software layer for the capture, and its hardware layer
                // type is restored afterwards.
                val wasHardwareLayer = this@captureInAppPipTransitionFrame.layerType == View.LAYER_TYPE_HARDWARE
                if (wasHardwareLayer) {
                    this@captureInAppPipTransitionFrame.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
                if (scale < 1.0f) {
                    // save and restore limit the scale to this one draw, so the canvas matrix is
                    // left as it was.
                    save()
                    scale(scale, scale)
                    this@captureInAppPipTransitionFrame.draw(this)
                    restore()
                } else {
                    this@captureInAppPipTransitionFrame.draw(this)
                }
                if (wasHardwareLayer) {
                    this@captureInAppPipTransitionFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                }
            }
            prepareToDraw()
        }
    }.getOrNull()
}
