/*
 * Forwards telephony call-state changes to the activity's presenter, with each of the three
 * TelephonyManager states going to its own callback; the incoming number is ignored.
 */
package cloud.ixmerio.sdk

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class SystemCallStateListener(private val activity : VideoViewActivity) : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        // Any other state value is dropped without a presenter call.
        when(state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                activity.presenter.callStateIdle()
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                activity.presenter.callStateOffHook()
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                activity.presenter.callStateRinging()
            }
        }
    }
}
