/*
 * Looks up the single playback-rate button image in the activity's layout; each call repeats the
 * findViewById lookup.
 */
package cloud.ixmerio.sdk.editor.edit

import android.widget.ImageView

import cloud.ixmerio.sdk.editor.R

internal class PlaybackRateSingleButtonFinder(
    private val activity: IxmeRioVideoEditorActivity,
) : () -> ImageView {
    override fun invoke(): ImageView =
        activity.findViewById(R.id.playbackRateSingleButton)
}
