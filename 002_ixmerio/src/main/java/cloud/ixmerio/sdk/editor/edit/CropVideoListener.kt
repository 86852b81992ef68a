/*
 * Keeps crop-view playback inside the range set by the activity's leftProgress and rightProgress.
 * When the player is prepared, it reapplies the chosen filter, intensity, speed and volume, then
 * seeks and plays after a short delay. Reaching rightProgress pauses playback, and completion
 * restarts from leftProgress. Both delayed sequences share activity.delayPlayJob, which is
 * cancelled before each new launch so only one is pending.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CropVideoListener(private val activity: IxmeRioVideoEditorActivity): IxmeRioCropVideoView.Listener {
    override fun onPrepare() {
        activity.lifecycleScope.launch {
            //施加已选的滤镜和强度
            activity.cropVideoView.setFilterWithConfig(activity.viewModel.selectedFilter)
            activity.cropVideoView.setFilterIntensity(activity.viewModel.selectedIntensity)

            //施加已设置的倍速
            activity.cropVideoView.setPlaybackRate(activity.currentPlaybackRate)

            activity.videoPause(true)

            //设置视频音量
            activity.cropVideoView.setVolume(activity.volumeRate)

            //prepare完毕后延迟播放 - seek到右侧位置不播放
            activity.delayPlayJob?.cancel()
            activity.delayPlayJob = activity.lifecycleScope.launch {
                delay(300)
                activity.seekToStartPositionVideoProgress()
                delay(100)

                // If the seek left the position at or past the right bound, for example 5000
                // against a rightProgress of 5000, playback stays paused.
                if (activity.cropVideoView.getProgress() >= activity.rightProgress) {
                    activity.cropVideoView.pause()
                } else {
                    activity.videoPlay()
                }
            }
        }
    }

    override fun onProgress(duration: Long) {
        // The value is compared as a position, so 5000 against a rightProgress of 5000 pauses
        // playback.
        if (duration >= activity.rightProgress) {
            activity.videoPause()
        }
    }

    override fun onPauseVideo() {
        activity.videoPause()
    }

    override fun onPlayVideo() {
        activity.videoPlay()
    }

    override fun onComplete() {
        activity.delayPlayJob?.cancel()
        activity.delayPlayJob = activity.lifecycleScope.launch {
            delay(300)
            // Playback loops back to the left trim bound.
            activity.cropVideoView.setProgress(activity.leftProgress)
            delay(100)
            activity.videoPlay()
        }
    }

    override fun onError(error: IxmeRioCommonError) {
        IxmeRioVideoEditor.handler.onError(activity, error)
    }

}
