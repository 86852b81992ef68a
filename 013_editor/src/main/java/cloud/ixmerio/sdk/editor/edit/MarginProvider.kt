/*
 * Sums the trim padding and the trim thumb width as pixel offsets.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R

internal class MarginProvider(private val activity: IxmeRioVideoEditorActivity) : () -> Int {
    override fun invoke(): Int {
        // Each value is truncated to whole pixels before the sum, so 16.5 and 20.7 give 36.
        return activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) +
            activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_thumb_width)
    }

}
