/*
 * Grabs the video frame at a position given by a progress fraction and shows it as the cover. The
 * frame is decoded on the IO dispatcher and stored in resultBitmap. In camera-roll state it goes
 * through setThumbnail; otherwise Glide draws it into cover, with rounded corners when the
 * configured radius is positive.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun IxmeRioCoverPickerActivity.loadDebouncedBitmap(uri : Uri, progress :Float ){

    resultBitmap = withContext(Dispatchers.IO){
        // Progress scales the total duration, so a duration of 10000 and a progress of 0.25
        // request the frame at 2500.
        uri.getFrame(this@loadDebouncedBitmap, (duration * progress).toLong())
    }
    if(state == IxmeRioCoverPickerStateEvent.CAMERA_ROLL){
        setThumbnail(resultBitmap)
    }else{
        Glide.with(this)
            .load(resultBitmap)
            .let {
                val requestOptions =
                    if (IxmeRioCoverPicker.customizeData.videoPlayerRadius.toInt() > 0) {
                        RequestOptions().transform(
                            RoundedCorners(
                                IxmeRioCoverPicker.customizeData.videoPlayerRadius.toInt()
                            )
                        )
                    } else {
                        RequestOptions().dontTransform()
                    }
                it.apply(requestOptions).into(cover)
            }
    }
}
