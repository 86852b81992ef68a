/*
 * Gives the getDuration result for the video, or 0 if videoUri is null; runBlocking holds the
 * caller until it completes.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.getDuration

import kotlinx.coroutines.runBlocking

internal class DurationProvider(private val activity: IxmeRioVideoEditorActivity) : () -> Long {
    override operator fun invoke(): Long {
        val currentUri = activity.videoUri ?: return 0
        return runBlocking { currentUri.getDuration(activity) }
    }
}
