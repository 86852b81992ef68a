/*
 * Describes one gallery media item: its id, URI, kind and duration, which defaults to 0.
 */
package cloud.ixmerio.editor.gallery

import android.net.Uri
import androidx.annotation.Keep

@Keep
data class IxmeRioGalleryData(
    val id: Long,
    val uri: Uri?,
    val mediaType: IxmeRioGallery.MediaTyPE,
    val duration: Int = 0,
)
