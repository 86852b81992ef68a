/*
 * Supplies the playback toolbar view by looking it up in the activity on each invocation.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterBaseToolbar

internal class PlaybackToolbarProvider(private val activity: IxmeRioVideoEditorActivity): () -> IxmeRioFilterBaseToolbar {
    override fun invoke(): IxmeRioFilterBaseToolbar = activity.findViewById(R.id.videoEditorPlaybackToolbar)
}
