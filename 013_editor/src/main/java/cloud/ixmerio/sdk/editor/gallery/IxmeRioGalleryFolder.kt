/*
 * A named gallery folder with its path and the media items it contains.
 */
package cloud.ixmerio.sdk.editor.gallery

import androidx.annotation.Keep

@Keep
data class IxmeRioGalleryFolder(
    val name: String,
    val path: String,
    val files: List<IxmeRioGalleryData>
)
