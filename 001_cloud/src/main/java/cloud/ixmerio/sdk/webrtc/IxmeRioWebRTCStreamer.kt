/*
 * Starts the WebRTC streamer screens and builds the studio page URLs they load. The public entry
 * points play and directPlay act only on a LifecycleOwner context. They launch a coroutine, ask
 * for camera and microphone permission, then either start an activity from intentPlay or send the
 * user to the app's settings page. intentPlay hands off to one of two private videoViewIntent
 * overloads, and the suspend one may first create a campaign over the network. playerUrl and
 * playUrlV2 attach the access key, campaign key, token and device details, including a carrier
 * code from mccMnc, as query parameters.
 */
package cloud.ixmerio.sdk.webrtc

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkStreamerServiceImpl
import cloud.ixmerio.sdk.permission.IxmeRioPermission
import cloud.ixmerio.sdk.permission.IxmeRioPermissionMultiplePermissionsReport
import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest
import cloud.ixmerio.sdk.permission.listener.multi.IxmeRioPermissionMultiplePermissionsListener
import cloud.ixmerio.sdk.streamer.IxmeRioStreamer
import cloud.ixmerio.sdk.streamer.IxmeRioStreamerData
import cloud.ixmerio.sdk.streamer.IxmeRioStreamerNormalData
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

class IxmeRioWebRTCStreamer {


    companion object {

        const val CONST_RESOLUTION_WIDTH = 720
        const val CONST_RESOLUTION_HEIGHT = 1080

        /**
         * Both permissions are requested together before any streamer activity starts. play and
         * directPlay go on to the activity only when every entry in this list is granted.
         */
        private val permissions = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        )

        /**
         * This overload needs no network work, so it builds the activity intent directly and never
         * returns null, unlike the suspend overload below.
         */
        @JvmStatic
        private fun videoViewIntent(context: Context, data: IxmeRioStreamerData): Intent {
            return IxmeRioWebRTCStreamerActivity.intent(context, data)
        }

        /**
         * Callers must be in a coroutine, because this may wait for a campaign to be created. It
         * returns null when that step fails, and directPlay then starts nothing.
         */
        private suspend fun videoViewIntent(context: Context, data: IxmeRioStreamerNormalData): Intent? {


            return coroutineScope {
                try {
                    // A campaignKey that is null or empty causes a new campaign to be made with
                    // the shared access key. Any other value, for example "abc", is used as given
                    // and no request is sent.
                    val campaignKey = when {
                        data.campaignKey.isNullOrEmpty() -> {
                            val info = IxmeRioNetworkStreamerServiceImpl().createCampaign(
                                IxmeRioCommon.getAccessKey()
                            )
                            info.campaignKey
                        }
                        else -> data.campaignKey

                    }
                    IxmeRioWebRTCDirectStreamerActivity.intent(context, campaignKey)
                } catch (e: Exception) {
                    // Only IxmeRioCommonError is passed to the streamer handler. Any other
                    // exception is logged, and both cases return null, so no
                    // activity is started.
                    when (val err = e as? IxmeRioCommonError) {
                        null -> {
                            errorIxmeRioLog(e)
                            null
                        }
                        else -> {
                            IxmeRioStreamer.getHandler().onError(context, err)
                            null
                        }
                    }
                }
            }
        }

        /**
         * Returns the SIM operator code split as mcc_mnc, or an empty result when the telephony
         * service is missing or the code can't be parsed. An empty operator string skips parsing
         * and yields "0_0". A two-digit code such as "12" makes drop(3) empty, so toInt throws and
         * the result is empty.
         */
        private fun mccMnc(context: Context): String {
            return try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
                val networkOperator = telephonyManager.simOperator ?: ""


                var mcc = 0
                var mnc = 0
                if (networkOperator.isNotEmpty()) {
                    try {
                        mcc = networkOperator.take(3).toInt()
                        // All characters after the mcc are read. For "310260" this gives mnc 260.
                        mnc = networkOperator.drop(3).toInt()
                    } catch (e: NumberFormatException){
                        errorIxmeRioLog(e)
                        // This returns from the whole function, not only from the inner try, so an
                        // mcc already parsed is discarded.
                        return ""
                    }
                }

                "${mcc}_${mnc}"
            } catch (e: Exception) {
                // Catches failures outside number parsing, such as in the system service lookup,
                // so callers always get a string and URL building goes on.
                errorIxmeRioLog(e)
                ""
            }
        }

        /**
         * The overload is chosen by data type. IxmeRioStreamerData gives an intent at once, while
         * IxmeRioStreamerNormalData goes through the suspend path that may call the network.
         */
        @JvmStatic
        fun intentPlay(context: Context, data: IxmeRioStreamerData): Intent {
            return videoViewIntent(context, data)
        }

        suspend fun intentPlay(context: Context, data: IxmeRioStreamerNormalData): Intent? {
            return videoViewIntent(context, data)
        }



        /**
         * Does nothing at all when context is not a LifecycleOwner, because the permission check
         * runs inside its lifecycleScope. The coroutine is cancelled if that lifecycle is
         * destroyed first.
         */
        @JvmStatic
        fun play(context: Context, data: IxmeRioStreamerData) {
            if (context is LifecycleOwner) {
                context.lifecycleScope.launch {
                    IxmeRioPermission.withContext(context)
                        .withPermissions(permissions)
                        .withListener(object : IxmeRioPermissionMultiplePermissionsListener {
                            override fun onPermissionsChecked(report: IxmeRioPermissionMultiplePermissionsReport?) {
                                // A null report ends the flow with no activity, toast or settings
                                // screen.
                                report ?: return
                                if (report.areAllPermissionsGranted()) {
                                    context.startActivity(intentPlay(context, data))
                                } else {
                                    // When any permission is denied, the user is told and sent to
                                    // this app's system settings page to grant permissions by
                                    // hand. play is not retried afterwards.
                                    Toast.makeText(context, context.getString(R.string.ixmerio_webrtc_toast_need_access_permissions), Toast.LENGTH_SHORT).show()
                                    val intent = Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:${context.getPackageInfo().packageName}")
                                    )
                                    context.startActivity(intent)
                                }
                            }

                            override fun onPermissionRationaleShouldBeShown(
                                permissions: MutableList<IxmeRioPermissionRequest>?,
                                token: IxmeRioPermissionToken?
                            ) {
                                // Continuing at once means no custom rationale is shown. The
                                // system request proceeds and the outcome arrives in
                                // onPermissionsChecked.
                                token?.continuePermissionRequest()
                            }
                        })
                        .check()
                }
            }
        }

        /**
         * Uses the same permission flow as play, but the granted branch must resolve the intent
         * through the suspend path, which may create a campaign first.
         */
        @JvmStatic
        fun directPlay(context: Context, data: IxmeRioStreamerNormalData) {
            if (context is LifecycleOwner) {
                context.lifecycleScope.launch {
                    IxmeRioPermission.withContext(context)
                        .withPermissions(permissions)
                        .withListener(object : IxmeRioPermissionMultiplePermissionsListener {
                            override fun onPermissionsChecked(report: IxmeRioPermissionMultiplePermissionsReport?) {
                                report ?: return
                                if (report.areAllPermissionsGranted()) {
                                    if (context is LifecycleOwner) {
                                        // onPermissionsChecked is not a suspend function, so a
                                        // second coroutine is launched to call the suspend
                                        // intentPlay. A null intent, from a failed campaign step,
                                        // starts nothing.
                                        context.lifecycleScope.launch {
                                           intentPlay(context, data)?.let { context.startActivity(it) }
                                        }
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.ixmerio_webrtc_toast_need_access_permissions), Toast.LENGTH_SHORT).show()
                                    val intent = Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:${context.getPackageInfo().packageName}")
                                    )
                                    context.startActivity(intent)
                                }
                            }

                            override fun onPermissionRationaleShouldBeShown(
                                permissions: MutableList<IxmeRioPermissionRequest>?,
                                token: IxmeRioPermissionToken?
                            ) {
                                token?.continuePermissionRequest()
                            }
                        })
                        .check()
                }
            }
        }


        /**
         * Builds the first studio page URL from a fixed base. token defaults to
         * IxmeRioCommon.streamerToken, read at each call, so a token set later is picked up
         * without being passed in. The order of the appended parameters fixes their order in the
         * query string.
         */
        internal fun playerUrl(
            context: Context,
            accessKey: String?,
            campaignKey: String?,
            token: String? = IxmeRioCommon.streamerToken
        ): String {
            var uri = Uri.parse("https://static.studio-host.example/studio.html")
                .buildUpon()
                .appendQueryParameter("ak", accessKey)
                .appendQueryParameter("ck", campaignKey)
                .appendQueryParameter("stk", token)
                .appendQueryParameter("device", Build.MODEL)
                .appendQueryParameter("osType", "a")
                .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                .appendQueryParameter("mccmnc", mccMnc(context))
                .appendQueryParameter("appVersion", "0.0.1")
                .appendQueryParameter("version", "0")

            // The extra parameter is added only when customAuth holds a non-empty String under
            // that key. Any other type, a null map or an empty string leaves the URL unchanged.
            IxmeRioCommon.customAuth?.get("ebayUsername")?.let {
                if (it is String && it.isNotEmpty()) {
                    uri = uri.appendQueryParameter("ebayUsername", it)
                }
            }

            return uri.build().toString()
        }

        /**
         * Unlike playerUrl, the base page comes from the streaming config of the given campaign,
         * and no customAuth parameter is added. It is suspend, so it must be called from a
         * coroutine.
         */
        internal suspend fun playUrlV2(
            context: Context,
            accessKey: String?,
            campaignKey: String?,
            token: String? = IxmeRioCommon.streamerToken
        ): String {
            // Any exception from the config lookup falls back to a fixed default page, so a failed
            // lookup still yields a usable URL rather than an error.
            val landingUrl = try {
                IxmeRioNetwork.getSafeStreamingConfig(campaignKey).studioV2LandingUrl
            }catch (e: Exception){
                "https://static.studio-host.example/studio_v2.html"
            }

            var uri = Uri.parse(landingUrl)
                .buildUpon()

            uri = uri
                .appendQueryParameter("ak", accessKey)
                .appendQueryParameter("ck", campaignKey)
                .appendQueryParameter("stk", token)
                .appendQueryParameter("device", Build.MODEL)
                .appendQueryParameter("osType", "a")
                .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                .appendQueryParameter("mccmnc", mccMnc(context))
                .appendQueryParameter("appVersion", "0.0.1")
                .appendQueryParameter("version", "0")

            return uri.build().toString()
        }
    }

}
