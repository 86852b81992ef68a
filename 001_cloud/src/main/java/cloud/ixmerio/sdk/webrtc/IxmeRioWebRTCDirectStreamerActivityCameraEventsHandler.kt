/*
 * Handles camera events from the WebRTC capturer for the direct streamer activity. Only the
 * first-frame callback does work: it clears the activity's stream lock and sets up the camera
 * selector view. It then hands the selector a listener that reopens a chosen camera on the camera
 * thread. The other callbacks are empty.
 */
package cloud.ixmerio.sdk.webrtc

import android.Manifest
import android.view.View
import androidx.annotation.RequiresPermission
import org.webrtc.CameraVideoCapturer

class IxmeRioWebRTCDirectStreamerActivityCameraEventsHandler(
    private val activity: IxmeRioWebRTCDirectStreamerActivity,
) : CameraVideoCapturer.CameraEventsHandler {
    @RequiresPermission(Manifest.permission.CAMERA)
    override fun onFirstFrameAvailable() {
        // Runs before the camera-id lookup, so the lock is cleared even when no camera manager is
        // available and the method returns early.
        activity.streamLock.set(false)
        val cameraIdList = (activity.directStreamerWebRTCView.getCameraManager()?.cameraIdList) ?: return
        // Visibility is chosen by the count of ids: with 2 ids the selector is hidden, with 3 it
        // is shown.
        if (cameraIdList.size > 2) {
            activity.directCameraSelectorView.visibility = View.VISIBLE
        } else {
            activity.directCameraSelectorView.visibility = View.GONE
        }
        // Runs whether or not the selector is visible, so a hidden selector still holds the
        // current camera id, the camera list and the facing.
        activity.directCameraSelectorView.setData(
            activity.directStreamerWebRTCView.getCameraId(),
            activity.directStreamerWebRTCView.getCameraDataList(),
            activity.directStreamerWebRTCView.getFacing(),
            ReopenCameraWithRunner(activity)
        )
    }

    override fun onCameraError(cameraId: String?) {

    }

    override fun onCameraDisconnected() {

    }

    override fun onCameraFreezed(cameraId: String?) {

    }

    override fun onCameraOpening(cameraId: String?) {
    }

    override fun onCameraClosed() {

    }

    // Reopens the selected camera on the camera thread and resets the zoom.
    private class ReopenCameraWithRunner(
        private val activity: IxmeRioWebRTCDirectStreamerActivity,
    ) : IxmeRioWebRTCCameraSelectorView.OnCameraChangeListener {
        override fun onChange(cameraSelectorCallbackId: String) {
            // If the view has no camera thread handler, the change is dropped without any action;
            // otherwise reopen, zoom reset and screen effect run in that order on that thread.
            activity.directStreamerWebRTCView.getCameraThreadHandler()?.post {
                activity.directStreamerWebRTCView.reopenCamera(cameraSelectorCallbackId)
                activity.adjustZoom(1.0f)
                activity.directStreamerWebRTCView.applyScreenEffect()
            }
        }

    }

}
