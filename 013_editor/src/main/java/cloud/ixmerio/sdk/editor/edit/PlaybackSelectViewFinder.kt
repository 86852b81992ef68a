/*
 * Looks up the playback container as a IxmeRioPlaybackSelectView in the activity's layout; each
 * call repeats the findViewById lookup, with no caching.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.views.IxmeRioPlaybackSelectView

internal class PlaybackSelectViewFinder(
    private val activity: IxmeRioVideoEditorActivity,
) : () -> IxmeRioPlaybackSelectView {
    override fun invoke(): IxmeRioPlaybackSelectView =
        activity.findViewById(R.id.videoEditorPlaybackContainer)
}
