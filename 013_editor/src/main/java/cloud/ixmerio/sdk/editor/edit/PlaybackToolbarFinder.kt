/*
 * Looks up the playback toolbar as a IxmeRioFilterBaseToolbar in the activity's layout; each call
 * repeats the findViewById lookup, with no caching.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterBaseToolbar

internal class PlaybackToolbarFinder(
    private val activity: IxmeRioVideoEditorActivity,
) : () -> IxmeRioFilterBaseToolbar {
    override fun invoke(): IxmeRioFilterBaseToolbar =
        activity.findViewById(R.id.videoEditorPlaybackToolbar)
}
