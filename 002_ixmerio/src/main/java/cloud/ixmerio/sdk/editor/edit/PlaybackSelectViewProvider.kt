/*
 * Supplies the playback selection container view by looking it up in the activity on each
 * invocation.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.views.IxmeRioPlaybackSelectView

internal class PlaybackSelectViewProvider(private val activity: IxmeRioVideoEditorActivity): () -> IxmeRioPlaybackSelectView {
    override fun invoke(): IxmeRioPlaybackSelectView = activity.findViewById(R.id.videoEditorPlaybackContainer)
}
