package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * WebRTC playing settings of a campaign (live API `sdkPlayingSettings`).
 *
 * @property androidSignalingMaxRetryCount signalling retries before the player asks for another closet
 * @property bundlePolicy / iceTransportsType peer connection settings; null gives the WebRTC defaults
 */
@Keep
data class IxmeRioPlayingConfig(
    val androidSignalingMaxRetryCount: Long? = null,
    val bundlePolicy: IxmeRioBundlePolicy? = null,
    val iceTransportsType: IxmeRioIceTransportsType? = null
)
