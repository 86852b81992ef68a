/*
 * Records the reported rotation on the activity. Only when it differs from the previous rotation
 * does it send safe-area updates, store it as the previous rotation, and, if rotation is enabled,
 * re-run the orientation task.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled

internal class RotationTask(private val activity: IxmeRioBasePlayerActivity, private val rotation: Int): () -> Unit {
    override fun invoke() {
        activity.currentRotation = rotation
        if (activity.preRotation != activity.currentRotation) {
            activity.sendSafeAreaOnRotationChanged(activity.currentRotation)
            activity.preRotation = activity.currentRotation
            if (activity.isRotationScreenEnabled()){
                activity.requestedOrientationTask.invoke(Unit)
            }
        }
    }
}
