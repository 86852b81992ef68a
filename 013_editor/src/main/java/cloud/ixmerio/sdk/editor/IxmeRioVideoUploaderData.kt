/*
 * Mutable settings for the upload screen, kept in the uploader's shared companion data. Contents
 * start opened, and the visible content data starts at its own defaults.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
data class IxmeRioVideoUploaderData(
    @JvmField var isOpenedContents: Boolean = true,
    @JvmField var visibleContentData: IxmeRioShortformEditorVisibleContentData = IxmeRioShortformEditorVisibleContentData()
) {
    fun setVisibleContentData(visibleContentData: IxmeRioShortformEditorVisibleContentData) {
        this.visibleContentData = visibleContentData
    }
}
