/*
 * Supplies the range seek bar's container layout by looking it up on each invocation.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.FrameLayout
import cloud.ixmerio.sdk.R

internal class RangeSeekbarContainerProvider(private val activity: IxmeRioVideoEditorActivity): () -> FrameLayout {
    override fun invoke(): FrameLayout = activity.findViewById(R.id.videoEditorRangeSeekBarContainer)
}
