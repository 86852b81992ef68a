package cloud.ixmerio.sdk.streamer

/**
 * Stopping a broadcast: the stream and the campaign.
 */
interface IxmeRioStreamerStopStreamListener {
    fun endStream()
    fun endCampaign()
}
