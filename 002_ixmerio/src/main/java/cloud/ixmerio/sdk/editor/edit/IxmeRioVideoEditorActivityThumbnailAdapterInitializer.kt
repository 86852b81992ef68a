/*
 * Builds the trim thumbnail adapter, sizing each cell by splitting maxWidth across
 * thumbnailItemCount, so 1080 over 12 items gives 90 per cell.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter

internal class IxmeRioVideoEditorActivityThumbnailAdapterInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> IxmeRioTrimThumbnailAdapter {
    override fun invoke() = IxmeRioTrimThumbnailAdapter(activity.maxWidth / activity.thumbnailItemCount)
}
