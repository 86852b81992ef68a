/*
 * Groups gallery media items under a folder name and path.
 */
package cloud.ixmerio.editor.gallery

import androidx.annotation.Keep

@Keep
data class IxmeRioGalleryFolder(val name: String, val path: String, val files: List<IxmeRioGalleryData>)
