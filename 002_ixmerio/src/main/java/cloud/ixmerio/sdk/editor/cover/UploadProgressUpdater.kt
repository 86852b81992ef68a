/*
 * Pushes an integer progress value into the activity's progress bar.
 */
package cloud.ixmerio.sdk.editor.cover

internal class UploadProgressUpdater(
    private val activity: IxmeRioCoverPickerActivity,
    private val progress: Int,
) {

    fun update() {
        activity.progressBar.setProgress(progress)
    }
}
