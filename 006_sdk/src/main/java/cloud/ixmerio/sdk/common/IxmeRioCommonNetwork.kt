/*
 * Builds the header map sent with the SDK's HTTP requests and holds one lazily created
 * OkHttpClient. The header, playerHeader and getPlayerHeader accessors all call getHeader, which
 * builds a new map on each call from values read from IxmeRioCommon, so a changed token or
 * identifier shows up on the next read.
 */
package cloud.ixmerio.sdk.common

import android.os.Build

import cloud.ixmerio.sdk.common.extension.getPackageInfo

import okhttp3.OkHttpClient

/**
 * class for building IxmeRio common request headers
 */
class IxmeRioCommonNetwork {

    companion object {

        /** The one HTTP client of the SDK's requests. */
        val networkClient: OkHttpClient by lazy { OkHttpClient() }

        /**
         * JvmName keeps this getter from clashing on the JVM with the getHeader function;
         * playerHeader does the same for getPlayerHeader.
         */
        val header: Map<String, String> @JvmName("headerMap") get() = getHeader()

        // The second-generation player's names of the same headers
        val playerHeader: Map<String, String> @JvmName("playerHeaderMap") get() = getHeader()
        fun getPlayerHeader(): Map<String, String> = getHeader()

        /**
         * get headers from settings
         */
        fun getHeader(): Map<String, String>{

            val headers : MutableMap<String, String> = mutableMapOf()
            val authToken = IxmeRioCommon.getAuthToken()
            // A non-empty auth token wins, so the guest uid header is sent only when there is no
            // token, and never both.
            if(!authToken.isNullOrEmpty()){
                headers["Authorization"] = "Bearer $authToken"
            } else {
                val guestUid = IxmeRioCommon.getGuestUid()
                if(!guestUid.isNullOrEmpty()){
                    headers["x-sl-guest-uid"] = guestUid.toString()
                }
            }

            val adIdentifier = IxmeRioCommon.getAdIdentifier()
            if(!adIdentifier.isNullOrEmpty()){
                headers["x-sl-ad-identifier"] = adIdentifier.toString()
            }

            val ceid = IxmeRioCommon.getCeId()
            if(!ceid.isNullOrEmpty()){
                headers["x-sl-ce-id"] = ceid.toString()
            }

            ((IxmeRioCommon.atomicContext.get()))?.let {context->
                val packageInfo = context.getPackageInfo()
                // With no context, or a null or empty version name, the app version header is left
                // out.
                val versionName = packageInfo.versionName ?: ""
                if(versionName.isNotEmpty()){
                    headers["x-sl-player-app-version"] = versionName
                }
            }

            headers["x-sl-player-sdk-version"] = "1.7.1.1"
            headers["x-sl-player-os-version"] = Build.VERSION.SDK_INT.toString()
            headers["x-sl-player-os-type"] = "a"
            headers["x-sl-player-device"] = Build.MODEL

            return headers
        }
    }
}
