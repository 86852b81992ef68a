/*
 * Builds an "mcc_mnc" string from the SIM operator code; any part that cannot be read stays 0.
 */
package cloud.ixmerio.sdk.extension

import android.telephony.TelephonyManager
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog

fun TelephonyManager.mccMnc(): String {
    var mcc = 0
    var mnc = 0
    try {
        val networkOperator = simOperator
        if (networkOperator != null && networkOperator.isNotEmpty()) {
            try {
                // The first three digits are the country code and the rest are the network code.
                // For example, "00101" gives "1_1", because leading zeros are lost. A code shorter
                // than three characters falls to the outer catch and gives "0_0".
                mcc = networkOperator.substring(0, 3).toInt()
                mnc = networkOperator.substring(3).toInt()
            } catch (e: NumberFormatException) {
                e.errorIxmeRioLog()
            }
        }
    } catch (e: Exception) {
        e.errorIxmeRioLog()
    }
    return "${mcc}_${mnc}"
}
