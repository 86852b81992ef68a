package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

// Returns "W" for Wi-Fi, "M" for cellular, "U" otherwise; null below API 23.
private fun Context.network(): String? {
    // activeNetwork needs API 23, so older devices report no network type.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return null
    }
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    return try {
        when {
            networkCapabilities == null           -> "U"
            // Wi-Fi is checked first, so a network with both transports reports "W".
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     -> "W"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "M"
            else                                  -> "U"
        }
    }catch (_:Exception){
        "U"
    }
}

private fun Context.networkOperatorName(): String? {
    return try {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.networkOperatorName
    }catch (_:Exception){
        null
    }
}
