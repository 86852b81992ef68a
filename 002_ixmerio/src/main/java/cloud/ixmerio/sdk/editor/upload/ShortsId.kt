/*
 * Mutable holder for a shortform id, nested inside ShortsInfo when it is sent.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
data class ShortsId(var id: String? = null)
