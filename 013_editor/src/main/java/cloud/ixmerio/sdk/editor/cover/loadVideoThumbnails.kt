/*
 * Builds the thumbnail strip for a picked video. It validates the file, stores duration (which
 * loadThumbnail and loadFrame depend on), decodes every slot in parallel and hands the results to
 * the adapter. It also seeds the preview from the first frame.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri
import android.view.View
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.getDuration
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun IxmeRioCoverPickerActivity.loadVideoThumbnails(uri: Uri) {
    // 비디오 파일 유효성 검사
    if (!uri.isVideoFile(this)) {
        IxmeRioCoverPicker.handler.onError(
            this,
            IxmeRioCommonError(IxmeRioCommonErrorData.UNSUPPORTED_MEDIA)
        )
        // finish() does not stop this coroutine, so the return is what prevents further work on an
        // unsupported file.
        finish()
        return
    }

    // 비디오 길이 조회
    duration = uri.getDuration(this)
    // 썸네일 생성을 비동기 처리
    val bitmaps = coroutineScope {
        (0 until thumbnailItemCount)
            .map { index ->
                async(Dispatchers.IO) { // IO 디스패처에서 실행
                    // Slots are decoded concurrently, and awaitAll returns them in index order.
                    // Failed slots stay as null entries rather than being dropped.
                    loadThumbnail(uri, index)
                }
            }
            .awaitAll() // 모든 썸네일 생성이 완료될 때까지 대기
    }


    val editInfoList = bitmaps.map {
        IxmeRioVideoEditInfo(it)
    }
    // Null bitmaps still produce entries, so this is empty only when getThumbnailItemCount() is
    // zero.
    if (editInfoList.isEmpty()) {
        IxmeRioCoverPicker.handler.onError(
            this, IxmeRioCommonError(IxmeRioCommonErrorData.WITHOUT_THUMBNAIL)
        )
        finish()
        return
    }

    // 첫 번째 썸네일을 미리보기 이미지로 설정
    if (state != IxmeRioCoverPickerStateEvent.CAMERA_ROLL) {
        resultBitmap = editInfoList.first().bitmap
        setThumbnail(resultBitmap)
    }

    // 썸네일 RecyclerView에 로드 완료 후 콜백
    thumbnailAdapter.submitList(editInfoList) {
        seekBar.isEnabled = true
        progressBar.visibility = View.GONE
    }
}
