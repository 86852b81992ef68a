/*
 * Creates a new tutorial dialog on each call and hands it the activity's shared preferences
 * property.
 */
package cloud.ixmerio.sdk.webrtc

internal class TutorialDialogProvider constructor(val activity: IxmeRioWebRTCStreamerActivity): () -> IxmeRioWebRTCStreamerTutorialDialog {
    override fun invoke(): IxmeRioWebRTCStreamerTutorialDialog {
        val sharedPreferences = activity.sharedPreferences
        return IxmeRioWebRTCStreamerTutorialDialog(activity, sharedPreferences)
    }
}
