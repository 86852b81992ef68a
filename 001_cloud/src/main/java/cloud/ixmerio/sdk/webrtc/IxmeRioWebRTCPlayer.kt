/*
 * Launches the WebRTC player screen for a campaign. intentPlay records the campaign key, optional
 * referrer and session ID as URL parameters on IxmeRioBasePlayer, then builds the activity intent
 * from the resulting URL. play only starts that intent.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.content.Intent
import cloud.ixmerio.sdk.IxmeRioBasePlayer
import cloud.ixmerio.sdk.IxmeRioPlayerData
import cloud.ixmerio.sdk.common.IxmeRioCommon

class IxmeRioWebRTCPlayer {

    companion object {

        @JvmStatic
        private fun videoViewIntent(
            context: Context,
            ixmerioSessionId: String
        ): Intent {
            return IxmeRioWebRTCPlayerActivity.intent(
                context = context,
                webViewUrl = IxmeRioBasePlayer.buildIxmeRioUri().toString(),
                ixmerioSessionId = ixmerioSessionId
            )
        }

        /**
         * If no session ID is given, a new one is made on each call, and the same value goes into
         * the URL as eSlSid and into the intent.
         */
        @JvmStatic
        fun intentPlay(context: Context, data: IxmeRioPlayerData, ixmerioSessionId: String = IxmeRioCommon.makeIxmerioSeesionId())
        : Intent {
            // All parameters are added before videoViewIntent calls buildIxmeRioUri, so the built
            // URL can include them.
            IxmeRioBasePlayer.addParameter("ck", data.campaignKey)
            // Referrers longer than 1024 characters are cut to their first 1024.
            data.referrer?.also {
                IxmeRioBasePlayer.addParameter("referrer", it.take(1024))
            }
            IxmeRioBasePlayer.addParameter("eSlSid", ixmerioSessionId)
            return videoViewIntent(context, ixmerioSessionId = ixmerioSessionId)
        }

        @JvmStatic
        fun play(context: Context, data: IxmeRioPlayerData, ixmerioSessionId: String = IxmeRioCommon.makeIxmerioSeesionId()) {
            context.startActivity(
                intentPlay(context, data, ixmerioSessionId = ixmerioSessionId)
            )
        }
    }
}
