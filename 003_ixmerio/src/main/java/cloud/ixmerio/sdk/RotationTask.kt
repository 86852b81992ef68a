/*
 * Stores a new rotation on the activity. Only when it differs from the last one handled does it
 * send safe-area data, record it and re-apply orientation, if rotation is enabled.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled

internal class RotationTask(
    private val activity: IxmeRioPlayerActivity,
    private val rotation: Int
) : () -> Unit {
    override fun invoke() {
        activity.currentRotation = rotation
        if (activity.preRotation != activity.currentRotation) {
            activity.sendSafeAreaOnRotationChanged(activity.currentRotation)
            activity.preRotation = activity.currentRotation
            if (activity.isRotationScreenEnabled()) {
                activity.requestedOrientationTask.invoke(Unit)
            }
        }
    }
}
