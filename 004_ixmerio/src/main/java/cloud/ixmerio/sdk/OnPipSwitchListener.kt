package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * Set with [IxmeRio.setOnPipSwitchListener]; told when the player goes into OS PIP or in-app
 * PIP.
 */
@Keep
interface OnPipSwitchListener {
    fun onSwitch()
}
