package cloud.ixmerio.sdk

import android.widget.ImageView

/**
 * Loads the in-app PiP badge image of a preview.
 */
internal object IxmeRioPreviewBadgeLoader {
    suspend fun load(imageView: ImageView, url: String, width: Int, height: Int, preview: IxmeRioPreview) {
        preview.loadBadgeImage(imageView, url, width, height)
    }
}
