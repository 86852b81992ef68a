/*
 * Context helpers that describe the current connection for reporting. network() returns null below
 * API 23, "W" when the active network has Wi-Fi transport, and "M" for cellular. It returns "U"
 * for any other transport, when there is no active network, or when the check throws. Wi-Fi is
 * tested first, so a network with both transports reports "W".
 */
@file:JvmName("IxmeRioWebRTCStreamerActivityKt")

package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

internal fun Context.network(): String? {
    // activeNetwork is only available from API 23.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
    // Stays "U" when getNetworkCapabilities returns null.
    var result: String? = "U"
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.let { capabilities ->
        result = try {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                "W"
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                "M"
            } else {
                "U"
            }
        } catch (_: Exception) {
            "U"
        }
    }
    return result
}

internal fun Context.networkOperatorName(): String? {
    return try {
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
    } catch (_: Exception) {
        // Any exception, such as a missing telephony service, yields null instead of propagating.
        null
    }
}
