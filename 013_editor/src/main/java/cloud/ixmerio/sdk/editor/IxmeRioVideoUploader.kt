/*
 * Launches the upload screen for an edited result and reports a non-OK return to a handler. The
 * data and handler live in the companion object, so setData and setHandler change state shared by
 * every uploader instance and must run before start.
 */
package cloud.ixmerio.sdk.editor

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import cloud.ixmerio.sdk.editor.upload.IxmeRioVideoUploadActivity

class IxmeRioVideoUploader(
    private val activity: ComponentActivity
) {
    /**
     * Overwrites the shared companion value, not a per-instance copy, and returns this for
     * chaining.
     */
    fun setData(
        data: IxmeRioVideoUploaderData
    ): IxmeRioVideoUploader {
        IxmeRioVideoUploader.data = data
        return this
    }

    fun setHandler(handler: IxmeRioVideoUploaderHandler): IxmeRioVideoUploader {
        IxmeRioVideoUploader.handler = handler
        return this
    }

    /**
     * Registers a result callback under a fixed key and launches IxmeRioVideoUploadActivity at
     * once. Only a non-OK result reaches the handler, as onCancel.
     */
    fun start(data: IxmeRioEditorResultData) {
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = activity.activityResultRegistry
            .register(
                KEY_IXMERIO_VIDEO_UPLOADER,
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                launcher.unregister()
                if (result.resultCode != Activity.RESULT_OK) {
                    handler.onCancel()
                }
            }
        launcher.launch(IxmeRioVideoUploadActivity.intent(activity, data, null))
    }

    companion object {
        private const val KEY_IXMERIO_VIDEO_UPLOADER = "key_ixmerio_video_uploader"

        /**
         * Defaults to a handler whose methods do nothing, so callbacks go nowhere until setHandler
         * runs.
         */
        @JvmField
        var handler: IxmeRioVideoUploaderHandler = IxmeRioVideoUploaderHandler()

        @JvmField
        var data: IxmeRioVideoUploaderData = IxmeRioVideoUploaderData()

        /**
         * Finishes the upload screen without needing an uploader instance.
         */
        fun close() {
            IxmeRioVideoUploadActivity.finish()
        }
    }
}
