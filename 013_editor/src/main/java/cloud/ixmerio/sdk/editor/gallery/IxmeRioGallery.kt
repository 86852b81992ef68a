/*
 * Pairs the gallery media Type enum with integer MEDIA_ constants for all, photo or video
 * filtering.
 */
package cloud.ixmerio.sdk.editor.gallery

import androidx.annotation.Keep

@Keep
class IxmeRioGallery {
    @Keep
    enum class Type {
        NONE,
        IMAGE,
        VIDEO
    }
    companion object {
        const val MEDIA_ALL: Int = 0
        const val MEDIA_PHOTO: Int = 1
        const val MEDIA_VIDEO: Int = 2
    }
}
