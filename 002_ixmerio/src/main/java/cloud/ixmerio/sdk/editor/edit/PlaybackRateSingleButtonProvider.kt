/*
 * Supplies the single-rate playback button by looking it up on each invocation.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView
import cloud.ixmerio.sdk.R

internal class PlaybackRateSingleButtonProvider(private val activity: IxmeRioVideoEditorActivity): () -> ImageView {
    override fun invoke(): ImageView = activity.findViewById(R.id.playbackRateSingleButton)
}
