/*
 * Gives the trim margin in pixels as trim padding plus trim thumb width, both read from dimension
 * resources on each call.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R

internal class MarginProvider(private val activity: IxmeRioVideoEditorActivity) :
    () -> Int {
    override fun invoke(): Int {
        return activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) +
                activity.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_thumb_width)
    }
}
