package cloud.ixmerio.sdk.common.extension

import android.widget.ImageView

/**
 * Called once Coil has set a loaded image on the view (sdk.extension ViewExtension): the whole
 * image is shown inside the view's bounds, keeping its aspect ratio. Visibility is left to the
 * caller.
 */
internal fun configureLoadedImage(imageView: ImageView) {
    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
    imageView.adjustViewBounds = true
}
