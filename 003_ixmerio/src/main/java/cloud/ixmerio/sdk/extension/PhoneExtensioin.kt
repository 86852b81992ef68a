/*
 * Builds an "mcc_mnc" string from the SIM operator code. Both parts stay 0 when the code is null
 * or empty.
 */
package cloud.ixmerio.sdk.extension

import android.telephony.TelephonyManager

fun mccMnc(telephonyManager: TelephonyManager): String {
    var mcc = 0
    var mnc = 0
    try {
        val networkOperator = telephonyManager.simOperator
        if (networkOperator != null) {
            if (networkOperator.isNotEmpty()) {
                try {
                    mcc = Integer.parseInt(networkOperator.substring(0, 3))
                    // Every character after the first three is read, so operator "310260" gives
                    // "310_260". A parse failure goes to this package's error(), which only logs.
                    mnc = Integer.parseInt(networkOperator.substring(3))
                } catch (e: NumberFormatException) {
                    error(e)
                }
            }
        }
    } catch (e: Exception) {
        error(e)
    }
    return "${mcc}_$mnc"
}
