/*
 * Reads the campaign key string extra from the activity's launching intent, returning null when it
 * is absent.
 */
package cloud.ixmerio.sdk.webrtc

internal class CampaignKeyProvider(
    private val activity: IxmeRioWebRTCDirectStreamerActivity
): NullableProvider<String?> {
    override fun invoke(): String? = activity.intent?.getStringExtra("extra_campaign_key")
}
