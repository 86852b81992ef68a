/*
 * Reports the outcome once the cover has been uploaded. It sets RESULT_OK with resultUri under the
 * same extra key the save path uses, then calls handler.onSuccess with the shortsId and with the
 * video URL and poster from the server response. If the source video Uri in fileLiveData is gone,
 * it reports REMOVED_VIDEO instead.
 */
package cloud.ixmerio.sdk.editor.cover

import android.app.Activity
import android.content.Intent
import android.net.Uri

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.getDuration
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal class IxmeRioCoverPickerSendResultCoroutine(
    private val activity: IxmeRioCoverPickerActivity,
    private val resultUri: Uri,
    private val response: IxmeRioShortformData,
) {

    suspend fun execute() {
        Intent().apply {
            putExtra("const_cover_picker_result", resultUri)
        }.also { activity.setResult(Activity.RESULT_OK, it) }

        activity.viewModel.fileLiveData.value?.let { uri ->
            val size = uri.getSize(activity)
            val duration = uri.getDuration(activity)
            // Width, height and duration come from the local source video, not from the server
            // response.
            IxmeRioCoverPicker.handler.onSuccess(
                activity, IxmeRioEditorResultData(
                    shortsId = IxmeRioCoverPicker.data.shortsId,
                    localVideoUri = uri,
                    localCoverImageUri = resultUri,
                    remoteOriginVideoUrl = response.cards?.firstOrNull()?.toNormal()?.originVideoUrl,
                    remoteCoverImageUrl = response.cards?.firstOrNull()?.toNormal()?.poster,
                    width = size.width,
                    height = size.height,
                    duration = duration,
                )
            )
        } ?: run {
            IxmeRioCoverPicker.handler.onError(
                activity, IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO)
            )
        }
    }

}
