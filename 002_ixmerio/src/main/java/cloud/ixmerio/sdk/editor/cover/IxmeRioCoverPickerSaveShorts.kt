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

/**
 * Sets the thumbnail uri as the activity result and sends the created shortform, together with
 * the local video's size and duration, to the handler. Reports REMOVED_VIDEO when the local
 * video is missing.
 */
internal suspend fun IxmeRioCoverPickerActivity.saveShortsResult(
    resultUri: Uri,
    response: IxmeRioShortformData
) {
    // 만든 썸네일 결과를 콜백으로 보냄
    val data = Intent().putExtra(
        "const_cover_picker_result",
        resultUri
    )
    // The result is set before the local video check, so the caller still gets the thumbnail uri
    // when REMOVED_VIDEO is reported.
    setResult(Activity.RESULT_OK, data)

    val localUri = viewModel.fileLiveData.value
    if (localUri == null) {
        IxmeRioCoverPicker.handler.onError(
            this,
            IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO)
        )
        return
    }
    val size = localUri.getSize(this)
    val duration = localUri.getDuration(this)
    IxmeRioCoverPicker.handler.onSuccess(
        this,
        IxmeRioEditorResultData(
            shortsId = IxmeRioCoverPicker.data.shortsId,
            localVideoUri = localUri,
            localCoverImageUri = resultUri,
            remoteOriginVideoUrl = response.cards?.firstOrNull()?.toNormal()?.originVideoUrl,
            remoteCoverImageUrl = response.cards?.firstOrNull()?.toNormal()?.poster,
            width = size.width,
            height = size.height,
            duration = duration,
        )
    )
}
